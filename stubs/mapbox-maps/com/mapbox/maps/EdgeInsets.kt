// Plain stand-in for the Mapbox Maps SDK for Android: padding around the map's content.
package com.mapbox.maps

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)
