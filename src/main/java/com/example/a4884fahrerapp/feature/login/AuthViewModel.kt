/*
 * Keeps the login form's text, progress flag and error in one UiState flow, and submits the
 * credentials through AuthRepository. The update methods copy input into the state. login
 * snapshots the state, shows loading, awaits the (ok, err) result, then sets an error or calls
 * onSuccess.
 */
package com.example.a4884fahrerapp.feature.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.a4884fahrerapp.data.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val repo: AuthRepository
) : ViewModel() {

    data class UiState(
        val user: String = "",
        val password: String = "",
        val loading: Boolean = false,
        val error: String? = null
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    fun updateUser(v: String) { _state.value = _state.value.copy(user = v) }
    fun updatePassword(v: String) { _state.value = _state.value.copy(password = v) }

    fun login(onSuccess: () -> Unit) {
        val s = _state.value
        viewModelScope.launch {
            _state.value = s.copy(loading = true, error = null)
            val (ok, err) = repo.login(s.user, s.password)
            // Starts from the current state, not the snapshot s, so text typed during the request
            // is kept; a failure without a message gets the default text.
            _state.value = _state.value.copy(
                loading = false,
                error = if (ok) null else (err ?: "Login fehlgeschlagen")
            )
            if (ok) onSuccess()
        }
    }
}
