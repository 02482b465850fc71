/*
 * Exposes the UiTheme colors and badge mapping under a second set of names, which return identical
 * values.
 */
package com.example.a4884fahrerapp.ui

import androidx.compose.ui.graphics.Color
import com.example.a4884fahrerapp.domain.ServiceType

// Legacy-kompatible Farben
val TaxiYellowAlt = TaxiYellow
val HireBlueAlt = HireBlue

// Einfache Badge-Farb-Funktion
fun badgeColorCompat(service: ServiceType): Color = badgeColor(service)
