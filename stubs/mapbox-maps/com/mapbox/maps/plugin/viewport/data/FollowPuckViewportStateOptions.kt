// Plain stand-in for the Mapbox Maps SDK for Android: how a follow-puck viewport places the camera; null keeps the camera's value.
package com.mapbox.maps.plugin.viewport.data

import com.mapbox.maps.EdgeInsets

class FollowPuckViewportStateOptions private constructor(
    val zoom: Double?,
    val pitch: Double?,
    val bearing: FollowPuckViewportStateBearing?,
    val padding: EdgeInsets?
) {
    class Builder {
        private var zoom: Double? = null
        private var pitch: Double? = null
        private var bearing: FollowPuckViewportStateBearing? = null
        private var padding: EdgeInsets? = null

        fun zoom(zoom: Double?): Builder = apply { this.zoom = zoom }
        fun pitch(pitch: Double?): Builder = apply { this.pitch = pitch }
        fun bearing(bearing: FollowPuckViewportStateBearing?): Builder = apply { this.bearing = bearing }
        fun padding(padding: EdgeInsets?): Builder = apply { this.padding = padding }
        fun build(): FollowPuckViewportStateOptions = FollowPuckViewportStateOptions(zoom, pitch, bearing, padding)
    }
}
