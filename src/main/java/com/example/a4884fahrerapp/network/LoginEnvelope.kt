/*
 * Login reply; any missing code, message or data field becomes null.
 */
package com.example.a4884fahrerapp.network

data class LoginEnvelope(
    val ok: Boolean,
    val code: String? = null,
    val message: String? = null,
    val data: SessionData? = null
)
