/*
 * Supplies the ViewModel provider with an AuthViewModel built over the given repo.
 */
package com.example.a4884fahrerapp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.a4884fahrerapp.data.AuthRepository
import com.example.a4884fahrerapp.data.TokenStore
import com.example.a4884fahrerapp.feature.login.AuthViewModel

/** Builds the login screen's AuthViewModel over the app's one AuthRepository. */
class AuthViewModelFactory(
    private val repo: AuthRepository,
    private val tokenStore: TokenStore
) : ViewModelProvider.Factory {
    /**
     * modelClass is never checked: every call returns an AuthViewModel cast to T, so this factory
     * suits only requests for that class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthViewModel(repo) as T
}
