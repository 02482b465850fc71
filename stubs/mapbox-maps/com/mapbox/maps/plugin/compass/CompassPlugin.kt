// Plain stand-in for the Mapbox Maps SDK for Android: the compass plugin (settings kept, nothing drawn).
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

class CompassSettings internal constructor() {
    var enabled: Boolean = true
}

class CompassPlugin internal constructor() {
    val settings = CompassSettings()

    fun updateSettings(block: CompassSettings.() -> Unit) = settings.block()
}

val MapView.compass: CompassPlugin
    get() = compassPlugin
