// Plain stand-in for the Mapbox Maps SDK for Android: a camera change; unset (null) fields stay as they are.
package com.mapbox.maps

import com.mapbox.geojson.Point

/**
 * Unlike the SDK's CameraOptions, this stub has no anchor field and no anchor builder method.
 */
data class CameraOptions(
    val center: Point? = null,
    val padding: EdgeInsets? = null,
    val zoom: Double? = null,
    val bearing: Double? = null,
    val pitch: Double? = null
) {
    class Builder {
        private var center: Point? = null
        private var padding: EdgeInsets? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null

        fun center(center: Point?): Builder = apply { this.center = center }
        fun padding(padding: EdgeInsets?): Builder = apply { this.padding = padding }
        fun zoom(zoom: Double?): Builder = apply { this.zoom = zoom }
        fun bearing(bearing: Double?): Builder = apply { this.bearing = bearing }
        fun pitch(pitch: Double?): Builder = apply { this.pitch = pitch }
        fun build(): CameraOptions = CameraOptions(center, padding, zoom, bearing, pitch)
    }
}
