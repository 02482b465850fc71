// Plain stand-in for the Mapbox Maps SDK for Android: the options a MapView is created with.
package com.mapbox.maps

import android.content.Context

class MapInitOptions(
    val context: Context,
    val cameraOptions: CameraOptions? = null
)
