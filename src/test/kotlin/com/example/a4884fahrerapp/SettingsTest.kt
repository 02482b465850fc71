/*
 * Compose tests for the settings screen and for Home's pulsing frame, read back through
 * SettingsRepository. The first test sets every switch and the map style to a known start, flips
 * each on screen and waits until the repository holds the new value. It then leaves and reopens
 * the screen to check the shown state. The second test cannot find the frame in semantics, so it
 * compares drawn pixels of the activity window while the setting is toggled.
 */
package com.example.a4884fahrerapp

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.a4884fahrerapp.data.MapStyle
import com.example.a4884fahrerapp.data.Settings
import com.example.a4884fahrerapp.data.SettingsRepository
import com.example.a4884fahrerapp.nav.Routes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class SettingsTest : AppTestSupport() {
    /**
     * An activity rule, because edgePixel draws rule.activity's window.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Created on first use inside a test, so after setUp has prepared ctx.
     */
    private val repo by lazy { SettingsRepository(ctx) }

    @Before override fun setUp() = super.setUp()
    @After override fun tearDown() = super.tearDown()

    private fun stored() = runBlocking { repo.settings.first() }
    /**
     * Scrolls the list until the labelled row is composed; it returns the scrolling node, not the
     * row.
     */
    private fun row(label: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
    /**
     * The switch is the toggleable node inside the row that carries the label.
     */
    private fun switch(label: String) = row(label).let { rule.onNode(isToggleable() and hasAnyAncestor(hasText(label))) }
    /**
     * Reads the toggle state as a Boolean, where assertIsOn would only pass or fail.
     */
    private fun switchOn(label: String) =
        switch(label).fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On
    private fun chip(label: String) = row(label).let { rule.onNode(hasClickAction() and hasText(label)) }

    @Test
    fun everySwitchAndMapStyleIsStoredAndShownAgain() {
        // Each entry holds a label, a getter for its stored value and the repository setter.
        val switches = listOf<Triple<String, (Settings) -> Boolean, suspend (Boolean) -> Any>>(
            Triple("Sprachansagen", { it.voiceEnabled }, repo::setVoiceEnabled),
            Triple("Bildschirm eingeschaltet lassen", { it.keepScreenOn }, repo::setKeepScreenOn),
            Triple("Automatischer Zoom", { it.autoZoom }, repo::setAutoZoom),
            Triple("Position folgen", { it.followLocation }, repo::setFollowLocation),
            Triple("Haptik aktivieren", { it.hapticsEnabled }, repo::setHapticsEnabled),
            Triple("Bestätigungs-Sound", { it.soundConfirmEnabled }, repo::setSoundConfirmEnabled),
            Triple("Verkehrslage anzeigen", { it.showTraffic }, repo::setShowTraffic),
        )
        // Start from the defaults, so every tap stores the value that differs from them.
        val defaults = Settings()
        // Map style starts at Streets, so tapping "Dunkel" and then "Satellit" each changes the
        // stored value.
        runBlocking { switches.forEach { (_, get, set) -> set(get(defaults)) }; repo.setMapStyle(MapStyle.Streets) }
        rule.open(Routes.Settings.route)
        switches.forEach { (label, get, _) ->
            switch(label).performClick()
            // Storing is asynchronous, so each flip is polled until the stored value leaves the
            // default.
            rule.await { get(stored()) != get(defaults) }
        }
        chip("Dunkel").performClick()
        rule.await { stored().mapStyle == MapStyle.Dark }
        chip("Satellit").performClick()
        rule.await { stored().mapStyle == MapStyle.Satellite }

        rule.onNodeWithContentDescription("Zurück").performClick()
        // No login happened in this test, so going back ends on the login screen.
        rule.waitForText("Anmelden")
        rule.go(Routes.Settings.route)
        // Waits until the screen shows stored values rather than defaults before checking every
        // switch at once.
        rule.await { switchOn("Sprachansagen") != defaults.voiceEnabled }
        // Every switch was flipped once from its default, so each must now show the opposite.
        switches.forEach { (label, get, _) -> assertEquals(label, !get(defaults), switchOn(label)) }
        chip("Satellit").assertIsSelected()
    }

    /**
     * Native graphics mode makes view.draw paint real pixels, so the frame shows up in the bitmap.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun homePulsingFrameFollowsItsSetting() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        login()
        runBlocking { repo.setPulsingFrame(true) }
        rule.open(Routes.Home.route)
        rule.waitForText("Menü")
        val framed = edgePixel()
        runBlocking { repo.setPulsingFrame(false) }
        // Any change of the edge pixel counts, first when the frame is switched off and again when
        // it comes back.
        rule.await { edgePixel() != framed }
        val plain = edgePixel()
        runBlocking { repo.setPulsingFrame(true) }
        rule.await { edgePixel() != plain }
    }

    // The frame's Canvas has no semantics: read the left edge of the drawn window.
    private fun edgePixel(): Int {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing must run on the UI thread; the bitmap matches the decor view's size in pixels.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // Samples 2 px in from the left edge at mid-height; for a 1600 px tall window that is (2,
        // 800).
        return bitmap.getPixel(2, view.height / 2)
    }
}
