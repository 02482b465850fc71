/*
 * Forwards each fix into the flow's producer scope and slows the tracker's request while the
 * device seems still. A fix counts as still when it is within 5 m of the previous fix and its
 * speed differs by at most 0.3 m/s. The eighth still fix in a row swaps to a balanced-power
 * request every 15 s. The next moving fix restores the original request and resets the count.
 */
package com.example.a4884fahrerapp.feature.home.map

import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import kotlinx.coroutines.channels.ProducerScope

internal class LocationUpdateCallback(
    private val scope: ProducerScope<Location>,
    private val tracker: LocationTracker,
    private val request: LocationRequest
) : LocationCallback() {

    private var last: Location? = null
    private var stillCount = 0

    override fun onLocationResult(result: LocationResult) {
        val loc = result.lastLocation ?: return

        // trySend does not suspend, so a fix the channel cannot take is dropped and not queued.
        scope.trySend(loc)

        val l = last
        if (l != null) {
            val moved = loc.distanceTo(l) > 5f || kotlin.math.abs(loc.speed - l.speed) > 0.3f
            if (moved) {
                // Moving again after the switch below brings back the tracker's own request.
                if (stillCount >= 8) {
                    tracker.client.removeLocationUpdates(this)
                    tracker.client.requestLocationUpdates(request, this, Looper.getMainLooper())
                }
                stillCount = 0
            } else stillCount++

            // wenn ~8 gleichbleibende Updates -> Energie sparen
            if (stillCount == 8) {
                tracker.client.removeLocationUpdates(this)
                val slow = LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 15_000L)
                    .setMinUpdateIntervalMillis(10_000L)
                    .setMinUpdateDistanceMeters(10f)
                    .build()
                tracker.client.requestLocationUpdates(slow, this, Looper.getMainLooper())
            }
        }
        last = loc
    }
}
