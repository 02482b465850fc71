/*
 * Runs the home screen inside a ComponentActivity through AppNavHost, with the stub serving both
 * the backend and the directions host api.mapbox.com. openHome finds the MapView in the window's
 * view tree, so tests can inspect the annotations, camera and viewport directly. Taps go through
 * the semantics click action, and advanceUntilText moves the Compose clock forward so that
 * snackbars time out. The tests cover search and routing, the Frei/Besetzt trip flow with the
 * worker fallback, and the map following the location puck with a recenter button.
 */
package com.example.a4884fahrerapp

import android.Manifest
import android.location.Location
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.a4884fahrerapp.data.CurrentTripStore
import com.example.a4884fahrerapp.data.RideHistoryRepository
import com.example.a4884fahrerapp.data.SelectedVehicleStore
import com.example.a4884fahrerapp.data.SettingsRepository
import com.example.a4884fahrerapp.feature.home.map.FusedMapboxLocationProvider
import com.example.a4884fahrerapp.feature.trip.FinishWorker
import com.example.a4884fahrerapp.nav.Routes
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.viewport.ViewportStatus
import com.mapbox.maps.plugin.viewport.viewport
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

@RunWith(AndroidJUnit4::class)
class HomeTest : AppTestSupport() {
    /**
     * An Android compose rule is used because rule.activity provides the window that the MapView
     * is searched in.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val trips = CurrentTripStore(ctx)

    @Before override fun setUp() {
        super.setUp()
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The search test expects exactly one history entry, so history left over from other tests
        // must be cleared.
        RideHistoryRepository.clear()
        runBlocking { trips.clear() }
    }
    @After override fun tearDown() {
        // The setting is persisted, and the trip test turns it off, so it is switched back on here
        // to keep later tests unaffected.
        runBlocking { SettingsRepository(ctx).setPulsingFrame(true) }
        super.tearDown()
    }

    private fun openHome(): MapView {
        // Waiting for the "Frei" button shows that the home screen is composed before the view
        // tree is searched for the map.
        rule.open(Routes.Home.route)
        rule.waitForText("Frei")
        // Depth-first search for the first MapView in the view tree. The `!!` fails the test if
        // there is none.
        fun View.map(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.map() }
        return rule.activity.window.decorView.map()!!
    }

    /**
     * onNode requires exactly one text field, the search field.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    /** Snackbars lie over the bottom buttons, so taps go through the click action. */
    private fun tap(label: String) = rule.onNode(hasClickAction() and hasText(label)).performSemanticsAction(SemanticsActions.OnClick)

    /** Runs the compose clock on (snackbars time out) until [text] is shown. */
    private fun advanceUntilText(text: String) = rule.await {
        // Each round advances the Compose clock by one second, so earlier snackbars expire and the
        // awaited one can appear.
        rule.mainClock.advanceTimeBy(1000)
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun searchShowsSuggestionsAndRoutesToTheChosenPlace() {
        val map = openHome()
        type("leip")
        listOf("Hauptbahnhof Leipzig", "Augustusplatz, Leipzig", "Karl-Liebknecht-Straße, Leipzig", "Flughafen Leipzig/Halle")
            .forEach { rule.onNodeWithText(it).assertExists() }
        type("xyz")
        rule.waitForText("Kein Treffer für „xyz“.")

        type("Flug")
        tap("Flughafen Leipzig/Halle")
        rule.await { map.annotations.managers.filterIsInstance<PolylineAnnotationManager>().single().annotations.isNotEmpty() }
        val dir = stub.requests.single { it.host == "api.mapbox.com" }
        // Coordinates are in longitude,latitude order. The route runs from 12.3731,51.3397 to the
        // airport at 12.2366,51.4237.
        assertTrue(dir.path, dir.path.endsWith("/12.3731,51.3397;12.2366,51.4237"))
        val line = map.annotations.managers.filterIsInstance<PolylineAnnotationManager>().single().annotations.single()
        // The drawn line has exactly these two points, flattened into longitude and latitude
        // pairs.
        assertEquals(listOf(12.3731, 51.3397, 12.2366, 51.4237), line.points.flatMap { listOf(it.longitude(), it.latitude()) })
        val pin = map.annotations.managers.filterIsInstance<PointAnnotationManager>().single().annotations.single().point
        assertEquals(12.2366 to 51.4237, pin.longitude() to pin.latitude())
        assertEquals("Flughafen Leipzig/Halle", RideHistoryRepository.recent().single().label)
        // a pan after the route is drawn stays where the driver put it
        rule.runOnUiThread { map.gestures.simulateMove(dx = 300f, dy = 0f) }
        val panned = map.mapboxMap.cameraState.center
        rule.waitForIdle()
        assertEquals(panned, map.mapboxMap.cameraState.center)

        // With directions down, choosing another place removes the old polyline instead of keeping
        // a stale route.
        stub.down += StubServer.Service.DIRECTIONS
        type("Haupt")
        tap("Hauptbahnhof Leipzig")
        advanceUntilText("Keine Route gefunden oder Anfrage abgebrochen.")
        assertTrue(map.annotations.managers.filterIsInstance<PolylineAnnotationManager>().single().annotations.isEmpty())
    }

    @Test
    fun freiStartsTripBesetztFinishesAndFailedFinishGoesToWorker() {
        login()
        // the pulsing frame animates endlessly, which makes every clock step slow
        runBlocking { SelectedVehicleStore(ctx).setSelectedVehicleId(11); SettingsRepository(ctx).setPulsingFrame(false) }
        openHome()
        tap("Frei")
        rule.await { runBlocking { trips.getNr() } == "100001" }
        val start = stub.requests.single { it.path.endsWith("einsteiger/start") }.json!!
        // A JSON number's toString has no quotes, so both ids are sent as numbers, 101 from the
        // login and 11 from the stored vehicle.
        assertEquals(listOf("101", "11"), listOf(start["fahrer_id"].toString(), start["fahrzeug_id"].toString()))
        // Either a JSON null or a missing key is accepted for pickup.
        assertTrue(start["pickup"] == null || start["pickup"] == JsonNull)
        // the button turns while the snackbar still shows, so a second tap does not start again
        rule.onNodeWithText("Fahrt bestätigt – Fahrer ist BESETZT").assertExists()
        rule.onNode(hasClickAction() and hasText("Besetzt")).assertExists()

        tap("Besetzt")
        rule.await { runBlocking { trips.getNr() } == null }
        rule.onNode(hasClickAction() and hasText("Frei")).assertExists()
        // A JSON string's toString includes its quotes, so the trip number is sent as a string.
        assertEquals("\"100001\"", stub.requests.single { it.path.endsWith("einsteiger/finish") }.json!!["auftragsnummer"].toString())

        tap("Frei")
        rule.await { runBlocking { trips.getNr() } == "100002" }
        // With the backend down, the finish is handed to FinishWorker, and the trip number stays
        // stored until the worker succeeds.
        stub.down += StubServer.Service.BACKEND
        tap("Besetzt")
        val wm = WorkManager.getInstance(ctx)
        rule.await { wm.getWorkInfosByTag(FinishWorker::class.java.name).get().isNotEmpty() }
        assertEquals("100002", runBlocking { trips.getNr() })

        stub.down.clear()
        val id = wm.getWorkInfosByTag(FinishWorker::class.java.name).get().single().id
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(id)
        rule.await { wm.getWorkInfoById(id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertEquals(null, runBlocking { trips.getNr() })
        assertEquals("\"100002\"", stub.requests.last { it.path.endsWith("einsteiger/finish") }.json!!["auftragsnummer"].toString())
    }

    @Test
    fun mapFollowsPuckShowsRecenterAfterDragAndRecentersOnTap() {
        val map = openHome()
        val provider = map.location.locationProvider
        assertTrue(provider is FusedMapboxLocationProvider)
        assertTrue(map.viewport.status is ViewportStatus.State)

        // Reads the provider's private field "callback" by reflection and delivers a fix to it
        // directly, as the fused location client would.
        val cb = FusedMapboxLocationProvider::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(provider) as LocationCallback
        rule.runOnUiThread {
            cb.onLocationResult(LocationResult.create(listOf(Location("test").apply { latitude = 51.3458; longitude = 12.3811 })))
        }
        val puck = map.location.puckPosition!!
        assertEquals(12.3811 to 51.3458, puck.longitude() to puck.latitude())
        assertEquals(puck, map.mapboxMap.cameraState.center)

        // The recenter button is the only clickable node that is neither a text field nor has
        // text, since it shows only an icon. It is absent while the map follows the puck.
        val recenter = hasClickAction() and !hasSetTextAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        rule.onAllNodes(recenter).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        rule.runOnUiThread { map.gestures.simulateMove(dx = 300f, dy = 0f) }
        // Dragging the map drops the viewport to Idle, and the recenter button then appears.
        assertEquals(ViewportStatus.Idle, map.viewport.status)
        assertNotEquals(puck, map.mapboxMap.cameraState.center)

        rule.onNode(recenter).performClick()
        assertTrue(map.viewport.status is ViewportStatus.State)
        assertEquals(puck, map.mapboxMap.cameraState.center)
        rule.onNode(recenter).assertDoesNotExist()

        // leaving the home screen releases the map and with it the location provider
        rule.go(Routes.Menu.route)
        // After navigating to the menu, the map no longer has a location provider.
        assertNull(map.location.locationProvider)
    }
}
