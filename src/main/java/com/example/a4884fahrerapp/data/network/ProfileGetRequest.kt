package com.example.a4884fahrerapp.data.network

/**
 * The profile calls carry the session in a field named token, not session_token.
 */
data class ProfileGetRequest(
    val fahrer_id: Int,
    val token: String
)
