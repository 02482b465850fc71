/*
 * Fixed start view: the camera is centred on LEIPZIG_CENTER at zoom 13.5, facing north with no
 * tilt.
 */
package com.example.a4884fahrerapp.feature.home.map

import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions

object MapPresets {
    val LEIPZIG_CENTER: Point = Point.fromLngLat(12.3731, 51.3397)
    val LEIPZIG_CAMERA: CameraOptions = CameraOptions.Builder()
        .center(LEIPZIG_CENTER)
        .zoom(13.5)
        .bearing(0.0)
        .pitch(0.0)
        .build()
}
