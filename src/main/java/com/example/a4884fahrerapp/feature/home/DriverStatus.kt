/*
 * Four driver states, each mapped by color() to a fixed display color.
 */
package com.example.a4884fahrerapp.feature.home

import androidx.compose.ui.graphics.Color

enum class DriverStatus { FREE, INCOMING, EN_ROUTE, BUSY }

fun DriverStatus.color(): Color = when (this) {
    DriverStatus.FREE -> Color(0xFF2ECC71)     // grün
    // INCOMING and EN_ROUTE return the same color value.
    DriverStatus.INCOMING -> Color(0xFFFFC400) // orange
    DriverStatus.EN_ROUTE -> Color(0xFFFFC400) // gelb/orange
    DriverStatus.BUSY -> Color(0xFFFF3B30)     // rot
}
