/*
 * Logout body: session_token is required, and fahrer_id defaults to null when omitted.
 */
package com.example.a4884fahrerapp.data.network

data class LogoutRequest(
    val fahrer_id: Int? = null,
    val session_token: String
)
