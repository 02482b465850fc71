/*
 * Builds a Mapbox static image URL with a pickup pin and, if destLon is given, a destination pin.
 */
package com.example.a4884fahrerapp.feature.orders

import android.content.Context
import com.example.a4884fahrerapp.R

fun staticMapUrl(
    context: Context,
    pickupLon: Double,
    pickupLat: Double,
    destLon: Double? = null,
    destLat: Double? = null,
    w: Int = 320,
    h: Int = 200,
    zoom: Double? = null
): String {
    val token = context.getString(R.string.mapbox_access_token)
    val style = "light-v11"

    val pickupOverlay = "pin-s-p+00A86B($pickupLon,$pickupLat)"
    // Only destLon decides whether the destination pin is drawn.
    val destOverlay = if (destLon != null) "pin-s-d+F59E0B($destLon,$destLat)" else null

    val overlays = listOfNotNull(pickupOverlay, destOverlay).joinToString(",")

    // Kartenmitte zwischen Abholung und Ziel
    val centerLon = if (destLon != null) (pickupLon + destLon) / 2.0 else pickupLon
    // With no destination, the map centres on pickup with zoom 13.8. Otherwise it uses the
    // midpoint and zoom 12.8, e.g. pickup (10.0, 50.0) and destination (10.2, 50.4) give centre
    // (10.1, 50.2).
    val centerLat = if (destLat != null) (pickupLat + destLat) / 2.0 else pickupLat

    // Auto-zoom kleiner ≙ weiter raus
    val z = zoom ?: if (destLon != null) 12.8 else 13.8

    // The bearing is fixed at 0, and @2x doubles the pixel size, so the default 320x200 gives a
    // 640x400 image.
    return "https://api.mapbox.com/styles/v1/mapbox/$style/static/$overlays/$centerLon,$centerLat,$z,0/${w}x$h@2x?access_token=$token"
}
