package com.example.a4884fahrerapp.feature.profile.model

/** Ein Strike-Eintrag */
data class Strike(
    val id: String,
    val title: String,
    val dateIso: String,
    val reason: String,
    val automated: Boolean    // true = automatisch gesetzt
)
