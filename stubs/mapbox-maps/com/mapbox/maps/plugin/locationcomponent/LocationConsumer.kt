// Plain stand-in for the Mapbox Maps SDK for Android: what a LocationProvider sends locations and bearings to.
package com.mapbox.maps.plugin.locationcomponent

import android.animation.ValueAnimator
import com.mapbox.geojson.Point

interface LocationConsumer {
    /** The puck moves through [location] in order and ends at the last one; [options] is not used. */
    fun onLocationUpdated(vararg location: Point, options: (ValueAnimator.() -> Unit)? = null)

    /** The puck turns to the last of [bearing] (degrees); [options] is not used. */
    fun onBearingUpdated(vararg bearing: Double, options: (ValueAnimator.() -> Unit)? = null)
}
