/*
 * Feeds a Mapbox location component from the fused location provider. Each newly registered
 * consumer first gets the cached last fix, then all consumers share one high-accuracy stream of
 * about one fix per second. A single callback passes each result to every consumer in the set,
 * position first and then bearing. The requesting flag makes the first registration start updates
 * and the last unregistration stop them. Results arrive on the main looper.
 */
package com.example.a4884fahrerapp.feature.home.map

import android.content.Context
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.locationcomponent.LocationConsumer
import com.mapbox.maps.plugin.locationcomponent.LocationProvider

class FusedMapboxLocationProvider(ctx: Context) : LocationProvider {

    private val client: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(ctx)

    private val consumers = mutableSetOf<LocationConsumer>()
    /**
     * True while the shared request is active, so further registrations don't request updates
     * again.
     */
    private var requesting = false

    private val request = LocationRequest.Builder(
        Priority.PRIORITY_HIGH_ACCURACY,
        1000L
    )
        .setMinUpdateIntervalMillis(500L)
        .setMinUpdateDistanceMeters(0f)
        .setWaitForAccurateLocation(false)
        .setMaxUpdateDelayMillis(0L)
        .build()

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result with no last location is ignored.
            val loc = result.lastLocation ?: return
            val p = Point.fromLngLat(loc.longitude, loc.latitude)
            val bearing = loc.bearing.toDouble()
            consumers.forEach { c ->
                c.onLocationUpdated(p)
                c.onBearingUpdated(bearing)
            }
        }
    }

    override fun registerLocationConsumer(locationConsumer: LocationConsumer) {
        consumers.add(locationConsumer)

        // Only the consumer being registered gets this cached fix, and a null result sends it
        // nothing.
        client.lastLocation.addOnSuccessListener { loc ->
            if (loc != null) {
                locationConsumer.onLocationUpdated(Point.fromLngLat(loc.longitude, loc.latitude))
                locationConsumer.onBearingUpdated(loc.bearing.toDouble())
            }
        }

        if (!requesting) {
            requesting = true
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        }
    }

    override fun unRegisterLocationConsumer(locationConsumer: LocationConsumer) {
        consumers.remove(locationConsumer)
        // Updates stop only once the set is empty, so removing one of several consumers keeps the
        // stream running.
        if (consumers.isEmpty() && requesting) {
            requesting = false
            client.removeLocationUpdates(callback)
        }
    }
}
