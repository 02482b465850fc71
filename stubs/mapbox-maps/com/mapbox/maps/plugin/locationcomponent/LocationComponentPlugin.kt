// Plain stand-in for the Mapbox Maps SDK for Android: the location component. It registers its consumer with
// the provider it is given; while enabled, each location moves the puck and calls the indicator-position listeners.
package com.mapbox.maps.plugin.locationcomponent

import android.animation.ValueAnimator
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.PuckBearing

class LocationComponentSettings internal constructor() {
    var enabled: Boolean = false
    var locationPuck: LocationPuck2D = LocationPuck2D()
    var pulsingEnabled: Boolean = false
    var puckBearingEnabled: Boolean = false
    var puckBearing: PuckBearing = PuckBearing.HEADING
}

class LocationComponentPlugin internal constructor(private val onPuckMoved: () -> Unit) {
    val settings = LocationComponentSettings()

    /** The provider the consumer is registered with, or null. */
    var locationProvider: LocationProvider? = null
        private set

    /** Where the puck is: the last location received while enabled, or null. */
    var puckPosition: Point? = null
        private set

    /** The puck's bearing in degrees: the last bearing received while enabled, or null. */
    var puckBearingDegrees: Double? = null
        private set

    private val positionListeners = mutableListOf<(Point) -> Unit>()

    /** The consumer registered with the provider; a test may also send it locations directly. */
    val locationConsumer: LocationConsumer = object : LocationConsumer {
        override fun onLocationUpdated(vararg location: Point, options: (ValueAnimator.() -> Unit)?) {
            if (!settings.enabled) return
            location.forEach { point ->
                puckPosition = point
                onPuckMoved()
                positionListeners.toList().forEach { it(point) }
            }
        }

        override fun onBearingUpdated(vararg bearing: Double, options: (ValueAnimator.() -> Unit)?) {
            if (!settings.enabled || bearing.isEmpty()) return
            puckBearingDegrees = bearing.last()
            onPuckMoved()
        }
    }

    /** Registers the consumer with [provider] first; if that throws, the previous provider stays. */
    fun setLocationProvider(provider: LocationProvider) {
        provider.registerLocationConsumer(locationConsumer)
        locationProvider?.takeIf { it !== provider }?.unRegisterLocationConsumer(locationConsumer)
        locationProvider = provider
    }

    fun updateSettings(block: LocationComponentSettings.() -> Unit) = settings.block()

    fun addOnIndicatorPositionChangedListener(listener: (Point) -> Unit) {
        positionListeners += listener
    }

    internal fun releaseProvider() {
        locationProvider?.unRegisterLocationConsumer(locationConsumer)
        locationProvider = null
    }
}

val MapView.location: LocationComponentPlugin
    get() = locationPlugin
