/*
 * Tests view models and repositories directly, without a UI, against the stub server. The areas
 * covered are HomeViewModel's search and route rules, EinsteigerRepository keeping the stored
 * trip, RideHistoryRepository's ordering and size cap, and TripViewModel's start and finish with
 * the fallback to FinishWorker. Event flows are collected on an unconfined scope that is cancelled
 * in tearDown. The local await makes progress by idling Robolectric's main looper rather than
 * Compose frames.
 */
package com.example.a4884fahrerapp

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.a4884fahrerapp.data.CurrentTripStore
import com.example.a4884fahrerapp.data.EinsteigerRepository
import com.example.a4884fahrerapp.data.NetResult
import com.example.a4884fahrerapp.data.RideHistoryRepository
import com.example.a4884fahrerapp.data.network.AddressPayload
import com.example.a4884fahrerapp.feature.home.HomeViewModel
import com.example.a4884fahrerapp.feature.home.map.MapPresets
import com.example.a4884fahrerapp.feature.trip.FinishWorker
import com.example.a4884fahrerapp.feature.trip.TripViewModel
import com.example.a4884fahrerapp.feature.trip.provideTripViewModel
import com.example.a4884fahrerapp.nav.GeocodingRepository
import com.mapbox.geojson.Point
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

@RunWith(AndroidJUnit4::class)
class HomeRulesTest : AppTestSupport() {
    private val trips = CurrentTripStore(ctx)
    /**
     * With an unconfined dispatcher, a launched collector starts at once and records each event
     * during the emit itself. The scope must be cancelled afterwards because the collect calls
     * never end.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @Before override fun setUp() {
        super.setUp()
        // Runs after super.setUp, which starts the stub and clears the token store, so each test
        // starts with no stored trip number.
        runBlocking { trips.clear() }
    }
    @After override fun tearDown() {
        scope.cancel()
        super.tearDown()
    }

    /**
     * Fails after 10 seconds, and between checks it idles the main looper so that posted results
     * get delivered.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * The cast means these tests expect HomeViewModel to emit only Message events.
     */
    private fun messages(vm: HomeViewModel) = mutableListOf<String>().also { l ->
        scope.launch { vm.events.collect { l += (it as HomeViewModel.UiEvent.Message).text } }
    }

    @Test
    fun queryMatchesIgnoringCaseAndHintsOnlyFromThreeCharacters() {
        val vm = HomeViewModel(GeocodingRepository(ctx), "pk")
        val msgs = messages(vm)
        // An all-caps query still matches "Hauptbahnhof Leipzig". A blank query empties the
        // suggestions. "xy", with two characters, produces no message, while "xyz", with three,
        // produces exactly one "Kein Treffer" message.
        vm.updateQuery("HAUPTBAHNHOF")
        assertEquals(listOf("Hauptbahnhof Leipzig"), vm.state.value.suggestions.map { it.label })
        vm.updateQuery(" ")
        assertEquals(emptyList<Any>(), vm.state.value.suggestions)
        vm.updateQuery("xy")
        vm.updateQuery("xyz")
        assertEquals(listOf("Kein Treffer für „xyz“."), msgs)
    }

    @Test
    fun newerRouteOrClearCancelsTheOlderAndDestinationStaysWithoutRoute() {
        // With directions down, the second routeTo supersedes the first. Only one failure message
        // arrives, and the second destination is kept with no polyline and no loading state.
        stub.down += StubServer.Service.DIRECTIONS
        val vm = HomeViewModel(GeocodingRepository(ctx), "pk")
        val msgs = messages(vm)
        vm.routeTo(MapPresets.LEIPZIG_CENTER, Point.fromLngLat(12.3811, 51.3458))
        vm.routeTo(MapPresets.LEIPZIG_CENTER, Point.fromLngLat(12.2366, 51.4237))
        await { msgs.isNotEmpty() }
        // Roughly 500 ms of extra idling gives a late message from the first request time to show
        // up before the single-message assertion.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(listOf("Keine Route gefunden oder Anfrage abgebrochen."), msgs)
        assertEquals(Point.fromLngLat(12.2366, 51.4237), vm.destination.value)
        assertNull(vm.routePolyline6.value)
        assertFalse(vm.loading.value)

        // clearing while a route is still on its way keeps it cleared
        stub.down.clear()
        // The route is requested and cleared immediately. The 200 idles, about 2 seconds, let that
        // request finish, and its result must not restore the destination or the polyline.
        vm.routeTo(MapPresets.LEIPZIG_CENTER, Point.fromLngLat(12.3811, 51.3458))
        vm.clearRoute()
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertNull(vm.destination.value)
        assertNull(vm.routePolyline6.value)
        assertFalse(vm.loading.value)
    }

    @Test
    fun einsteigerRepositoryKeepsStoredTripUnlessServerConfirms() = runBlocking {
        // Reads TripViewModel's private field "repo" by reflection, so renaming that field breaks
        // this test.
        val repo = TripViewModel::class.java.getDeclaredField("repo")
            .apply { isAccessible = true }.get(provideTripViewModel(ctx)) as EinsteigerRepository
        // With no stored trip, finishTrip fails before any request is sent.
        assertEquals(NetResult.Err("Keine laufende Fahrt"), repo.finishTrip(null))
        assertTrue(stub.requests.isEmpty())

        login()
        // This start attempt returns an error, and no trip number is stored.
        assertEquals(NetResult.Err("Serverantwort ungültig"), repo.startTrip(101, 21, null))
        assertNull(trips.getNr())
        trips.set("999999")
        // A failed finish leaves the stored number "999999" in place.
        assertEquals(NetResult.Err("Finish fehlgeschlagen"), repo.finishTrip(null))
        assertEquals("999999", trips.getNr())
    }

    @Test
    fun rideHistoryMovesRepeatedLabelToFrontAndKeepsTwenty() {
        // RideHistoryRepository holds global state, so the test clears it first.
        RideHistoryRepository.clear()
        RideHistoryRepository.add("A", 1.0, 1.0)
        RideHistoryRepository.add("B", 2.0, 2.0)
        RideHistoryRepository.add("A", 3.0, 3.0)
        // Adding "A" again moves it to the front with its new longitude, 3.0, and does not create
        // a duplicate.
        assertEquals(listOf("A" to 3.0, "B" to 2.0), RideHistoryRepository.recent().map { it.label to it.lon })
        (1..25).forEach { RideHistoryRepository.add("P$it", 0.0, 0.0) }
        // After 25 more entries only 20 remain, P25 down to P6. A, B and P1 to P5 are dropped.
        assertEquals((25 downTo 6).map { "P$it" }, RideHistoryRepository.recent().map { it.label })
    }

    @Test
    fun tripNeedsBothIdsAndFailedFinishHandsDestinationToWorkerIntact() {
        login()
        val vm = provideTripViewModel(ctx)
        val events = mutableListOf<TripViewModel.UiEvent>().also { l -> scope.launch { vm.events.collect { l += it } } }
        // Without the second id, a snackbar is shown and no start request is sent.
        vm.confirm(TripViewModel.ConfirmReq(101, null, null, null, null))
        await { events.isNotEmpty() }
        assertEquals(TripViewModel.UiEvent.Snackbar("Fahrt nicht gestartet: Fahrzeug-ID fehlt"), events.single())
        assertTrue(stub.requests.none { it.path.endsWith("einsteiger/start") })

        vm.confirm(TripViewModel.ConfirmReq(101, 11, null, null, null))
        await { runBlocking { trips.getNr() } != null }
        stub.down += StubServer.Service.BACKEND
        // The quotes and backslashes check that the destination survives being passed to the
        // worker and serialised without being altered.
        val name = "Café \"Zum Anker\" C:\\Hof\\"
        vm.finish(AddressPayload(name = name, ort = "Leipzig", lat = 51.3397))
        val wm = WorkManager.getInstance(ctx)
        await { wm.getWorkInfosByTag(FinishWorker::class.java.name).get().isNotEmpty() }

        stub.down.clear()
        val id = wm.getWorkInfosByTag(FinishWorker::class.java.name).get().single().id
        // The test driver runs the queued FinishWorker now that the backend is reachable again.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(id)
        await { wm.getWorkInfoById(id).get()!!.state == WorkInfo.State.SUCCEEDED }
        val dest = stub.requests.last { it.path.endsWith("einsteiger/finish") }.json!!["dest"]!!.jsonObject
        assertEquals(name, dest["name"]!!.jsonPrimitive.content)
        assertEquals(51.3397, dest["lat"]!!.jsonPrimitive.double, 0.0)
        // Filtering out JsonNull accepts unset fields whether they are sent as null or left out
        // entirely.
        assertEquals(setOf("name", "ort", "lat"), dest.filterValues { it != JsonNull }.keys)
    }
}
