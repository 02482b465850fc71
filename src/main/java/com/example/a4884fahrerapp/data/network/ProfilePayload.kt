package com.example.a4884fahrerapp.data.network

/**
 * Every field may be absent and stays null.
 */
data class ProfilePayload(
    val name: String? = null,
    val street: String? = null,
    val postalCode: String? = null,
    val city: String? = null,
    val email: String? = null,
    val phone: String? = null
)
