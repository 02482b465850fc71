/*
 * Defines two fixed colors and maps each ServiceType value to one of them for use as a badge
 * color.
 */
package com.example.a4884fahrerapp.ui

import androidx.compose.ui.graphics.Color
import com.example.a4884fahrerapp.domain.ServiceType

val TaxiYellow = Color(0xFFFFD54F)
val HireBlue = Color(0xFF42A5F5)

fun badgeColor(service: ServiceType): Color = when(service) {
    ServiceType.TAXI -> TaxiYellow
    ServiceType.MIETWAGEN -> HireBlue
}
