/*
 * Logout reply with an ok flag plus a message and code that default to null.
 */
package com.example.a4884fahrerapp.data.network

data class LogoutEnvelope(
    val ok: Boolean,
    val message: String? = null,
    val code: String? = null
)
