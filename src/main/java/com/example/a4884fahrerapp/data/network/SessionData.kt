package com.example.a4884fahrerapp.data.network

/**
 * expires_in is the lifetime in seconds; it and fahrer_id may be absent.
 */
data class SessionData(
    val session_token: String?,
    val expires_in: Long? = null,
    val fahrer_id: Int? = null
)
