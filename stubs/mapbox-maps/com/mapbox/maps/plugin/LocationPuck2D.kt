// Plain stand-in for the Mapbox Maps SDK for Android: the images of the 2D location puck (kept, not drawn).
package com.mapbox.maps.plugin

import com.mapbox.maps.ImageHolder

data class LocationPuck2D(
    val topImage: ImageHolder? = null,
    val bearingImage: ImageHolder? = null,
    val shadowImage: ImageHolder? = null
)
