/*
 * Holds one visited destination; at defaults to its creation time in epoch milliseconds.
 */
package com.example.a4884fahrerapp.data

import java.time.Instant

data class RideHistoryItem(
    val label: String,
    val lon: Double,
    val lat: Double,
    val at: Long = Instant.now().toEpochMilli()
)
