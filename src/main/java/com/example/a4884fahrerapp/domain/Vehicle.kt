/*
 * Holds one vehicle's identifiers, body type, offered services and an optional accent color.
 */
package com.example.a4884fahrerapp.domain

import androidx.compose.ui.graphics.Color

data class Vehicle(
    val id: String,
    val konzession: String,
    val kennzeichen: String,
    val type: VehicleType,    // Limousine / Kombi / Großraum
    val services: List<ServiceType> = listOf(),
    val colorAccent: Color? = null
)
