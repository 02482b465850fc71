package com.example.a4884fahrerapp.data.network

/**
 * The profile fields may be null; the server keeps what it is sent.
 */
data class ProfileUpdateRequest(
    val fahrer_id: Int,
    val token: String,
    val name: String?,
    val street: String?,
    val postalCode: String?,
    val city: String?,
    val email: String?,
    val phone: String?
)
