/*
 * Replaces LocationTracker's private fused location client with a java.lang.reflect.Proxy that
 * records each call's method name and arguments. Task-returning calls get an already completed
 * Task, and all other calls return null. The test takes the LocationCallback from the first
 * requestLocationUpdates call and feeds fixes into it. The recorded calls then show when the
 * tracker re-registers at a slower rate or at its original rate.
 */
package com.example.a4884fahrerapp

import android.location.Location
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.a4884fahrerapp.feature.home.map.LocationTracker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocationTrackerTest {
    private val calls = mutableListOf<Pair<String, List<Any?>>>()

    private fun tracker() = LocationTracker(ApplicationProvider.getApplicationContext()).also { t ->
        val fake = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, m, args ->
            calls += m.name to args.orEmpty().toList()
            if (Task::class.java.isAssignableFrom(m.returnType)) Tasks.forResult(null) else null
        }
        // The fake client has to be in place before updates() is collected, which is why it is
        // injected in `also`.
        LocationTracker::class.java.getDeclaredField("client").apply { isAccessible = true }.set(t, fake)
    }

    private fun fix(lat: Double) = LocationResult.create(listOf(Location("test").apply { latitude = lat; longitude = 12.3731 }))

    @Test
    fun emitsFixesSlowsDownAfterEightStillOnesAndSpeedsUpWhenMoving() = runBlocking {
        val got = mutableListOf<Double>()
        val job = launch { tracker().updates().collect { got += it.latitude } }
        while (calls.isEmpty()) yield()
        // The callback is the second argument of requestLocationUpdates.
        val cb = calls[0].second[1] as LocationCallback
        suspend fun feed(lat: Double, n: Int = 1) = repeat(n) { cb.onLocationResult(fix(lat)); yield() }

        // The first fix plus seven repeats is followed by a move and then seven repeats, so no
        // switch happens. Repeated fixes are emitted only once, which leaves two latitudes in
        // `got`.
        feed(51.3397, 8)
        feed(51.3407)
        feed(51.3407, 7)
        assertEquals(listOf("requestLocationUpdates"), calls.map { it.first })
        assertEquals(listOf(51.3397, 51.3407), got)

        // The eighth repeat after the move triggers the switch: the old registration is removed,
        // and requestLocationUpdates is called again with a balanced-power request at a 15-second
        // interval and the same callback.
        feed(51.3407)
        assertEquals(listOf("requestLocationUpdates", "removeLocationUpdates", "requestLocationUpdates"), calls.map { it.first })
        assertSame(cb, calls[1].second[0])
        val slow = calls[2].second[0] as LocationRequest
        assertEquals(Priority.PRIORITY_BALANCED_POWER_ACCURACY, slow.priority)
        assertEquals(15_000L, slow.intervalMillis)
        assertSame(cb, calls[2].second[1])

        // A fix at a new position re-registers with the original request object.
        feed(51.3500)
        assertEquals(listOf("removeLocationUpdates", "requestLocationUpdates"), calls.drop(3).map { it.first })
        assertSame(calls[0].second[0], calls[4].second[0])

        job.cancelAndJoin()
        // Cancelling the collector removes the updates for the same callback.
        assertEquals("removeLocationUpdates" to listOf<Any?>(cb), calls.last())
    }
}
