/*
 * Session token from login; expires_in is null when the server omits it.
 */
package com.example.a4884fahrerapp.network

data class SessionData(
    val session_token: String,
    val expires_in: Long? = null
)
