/*
 * Looks up addresses in a fixed list of four Leipzig places with longitude and latitude, keeping
 * those whose label contains the query, ignoring case.
 */
package com.example.a4884fahrerapp.nav

import android.content.Context

class GeocodingRepository(private val context: Context) {
    fun autocomplete(query: String): List<Suggestion> {
        // An empty query would otherwise match all four labels.
        if (query.isBlank()) return emptyList()
        // Demo: feste Beispiele rund um Leipzig, gefiltert nach Suchtext
        val base = listOf(
            Suggestion("Hauptbahnhof Leipzig", 12.3811, 51.3458),
            Suggestion("Augustusplatz, Leipzig", 12.3833, 51.3397),
            Suggestion("Karl-Liebknecht-Straße, Leipzig", 12.3738, 51.3195),
            Suggestion("Flughafen Leipzig/Halle", 12.2366, 51.4237)
        )
        return base.filter { it.label.contains(query, ignoreCase = true) }
    }
}
