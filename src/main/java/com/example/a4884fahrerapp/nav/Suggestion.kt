/*
 * One search hit: a display label plus longitude and latitude in degrees.
 */
package com.example.a4884fahrerapp.nav

data class Suggestion(
    val label: String,
    val lon: Double,
    val lat: Double
)
