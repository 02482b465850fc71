/*
 * Exposes device fixes as a cold Flow. Each collection starts its own fused-provider request on
 * the main looper and stops it when the collector cancels. Fixes go through
 * LocationUpdateCallback, which pushes them into the flow and may change the request rate.
 * Consecutive fixes with identical latitude and longitude are dropped.
 */
package com.example.a4884fahrerapp.feature.home.map

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class LocationTracker(ctx: Context) {

    /**
     * Internal so that LocationUpdateCallback can swap requests on this same client.
     */
    internal val client: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(ctx)

    fun updates(): Flow<Location> =
        callbackFlow {
            // Normal rate: high accuracy every 2 s, at most one fix every 1.5 s, and only after 3
            // m of movement.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000L)
                .setMinUpdateIntervalMillis(1_500L)
                .setMinUpdateDistanceMeters(3f)
                .build()

            // The callback may swap this client to a slower request and back; removing cb in
            // awaitClose stops whichever request is active.
            val cb = LocationUpdateCallback(scope = this, tracker = this@LocationTracker, request = request)
            client.requestLocationUpdates(request, cb, Looper.getMainLooper())
            awaitClose { client.removeLocationUpdates(cb) }
        }
            .distinctUntilChanged { old, new ->
                old.latitude == new.latitude && old.longitude == new.longitude
            }
}
