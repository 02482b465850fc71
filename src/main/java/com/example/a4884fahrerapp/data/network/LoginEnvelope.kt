/*
 * Login reply with an ok flag, optional SessionData, and an optional code and message.
 */
package com.example.a4884fahrerapp.data.network

data class LoginEnvelope(
    val ok: Boolean,
    val data: SessionData? = null,
    val code: String? = null,
    val message: String? = null
)
