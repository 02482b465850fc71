// Plain stand-in for the Mapbox Maps SDK for Android: which bearing the location puck turns to.
package com.mapbox.maps.plugin

enum class PuckBearing { HEADING, COURSE }
