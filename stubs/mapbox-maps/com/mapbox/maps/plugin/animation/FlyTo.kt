// Plain stand-in for the Mapbox Maps SDK for Android: flyTo moves the camera at once to where the animation would end.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

fun MapboxMap.flyTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null) {
    applyCamera(cameraOptions)
}
