/*
 * One decoded route: geometry and distance are required, while a missing duration key leaves
 * durationSeconds null.
 */
package com.example.a4884fahrerapp.feature.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DirectionsRoute(
    val geometry: String,
    val distance: Double,
    @SerialName("duration") val durationSeconds: Double? = null
)
