package com.example.a4884fahrerapp.feature.profile.model

/** Fahrer-Stammdaten */
data class Profile(
    val id: String,
    val name: String,
    val street: String,
    val postalCode: String,
    val city: String,
    val email: String,
    val phone: String,
    val rating: Double,
    val avatarUrl: String? = null,
    val strikes: List<Strike> = emptyList()
)
