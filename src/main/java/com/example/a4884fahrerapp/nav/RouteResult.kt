package com.example.a4884fahrerapp.nav

/**
 * Pairs the encoded route line with its instruction texts.
 */
data class RouteResult(
    val polyline6: String,              // 1e6-Precision als String
    val instructions: List<String>      // Anweisungstexte
)
