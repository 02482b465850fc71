// Plain stand-in for the Mapbox Maps SDK for Android: the scale bar plugin (settings kept, nothing drawn).
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView

class ScaleBarSettings internal constructor() {
    var enabled: Boolean = true
}

class ScaleBarPlugin internal constructor() {
    val settings = ScaleBarSettings()

    fun updateSettings(block: ScaleBarSettings.() -> Unit) = settings.block()
}

val MapView.scalebar: ScaleBarPlugin
    get() = scaleBarPlugin
