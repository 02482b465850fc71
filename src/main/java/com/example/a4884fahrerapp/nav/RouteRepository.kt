package com.example.a4884fahrerapp.nav

class RouteRepository {
    /**
     * All inputs are ignored; every call returns the same polyline and steps.
     */
    fun route(fromLon: Double, fromLat: Double, toLon: Double, toLat: Double): RouteResult {
        // Mock: feste Route unabhängig von Start und Ziel
        val fakePolyline6 = "}_ibE_seK_seK_seK??" // beliebiger Demo-String
        val steps = listOf("Fahre los in Richtung Ziel.", "Du hast dein Ziel erreicht.")
        return RouteResult(fakePolyline6, steps)
    }
}
