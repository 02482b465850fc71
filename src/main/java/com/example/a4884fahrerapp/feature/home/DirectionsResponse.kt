/*
 * Top-level directions reply, where a missing routes key decodes as an empty list.
 */
package com.example.a4884fahrerapp.feature.home

import kotlinx.serialization.Serializable

@Serializable
internal data class DirectionsResponse(
    val routes: List<DirectionsRoute> = emptyList()
)
