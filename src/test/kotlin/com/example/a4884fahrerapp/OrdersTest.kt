/*
 * Robolectric Compose tests for the orders list and the order detail screen. They check tab
 * switching, opening a detail by tapping a row, and the phone link's dial intent. They also check
 * the map image request, the enlarged map and the unknown-id case. Because the repository waits
 * with delay() on the main looper, every navigation is followed by settle(), which moves that
 * looper's clock forward.
 */
package com.example.a4884fahrerapp

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.a4884fahrerapp.nav.Routes
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class OrdersTest : AppTestSupport() {
    @get:Rule val rule = createComposeRule()

    @Before override fun setUp() = super.setUp()
    @After override fun tearDown() = super.tearDown()

    /**
     * Opening a route always settles, so the first wait already sees loaded orders.
     */
    private fun open(route: String) {
        rule.open(route)
        settle()
    }
    // OrdersRepository's delay() runs on the main looper's clock.
    private fun settle() {
        // Composition must first post its delayed work. idleFor then moves the paused looper's
        // clock 2 s ahead and runs what falls due, and the last wait lets the UI recompose with
        // the result.
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.waitForIdle()
    }
    /**
     * Each text must match exactly one node, since assertExists fails on none and on several.
     */
    private fun seeAll(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }

    /**
     * The default tab shows the first group; "Zugewiesen" and "Offen" switch to the others.
     * Tapping an open order leads to its detail.
     */
    @Test
    fun tabsListRepositoryOrdersAndTapOpensDetail() {
        open(Routes.Orders.route)
        rule.waitForText("09:30 – 26.10.")
        seeAll("Karl-Heine-Str. 23", "Flughafen Leipzig/Halle", "Universitätsklinikum Leipzig")
        rule.onNodeWithText("Zugewiesen").performClick()
        rule.waitForText("Markt 1")
        rule.onNodeWithText("Offen").performClick()
        rule.waitForText("Zentralstr. 8")
        seeAll("Schillerstr. 5", "Industriestr. 77")
        rule.onNode(hasClickAction() and hasText("Zentralstr. 8")).performSemanticsAction(SemanticsActions.OnClick)
        // Settles again so that the detail load finishes before its contact name is awaited.
        settle()
        rule.waitForText("Frau König")
    }

    @Test
    fun detailShowsMapAddressesAndDialsPhone() {
        open(Routes.OrderDetail.build("vb1001"))
        rule.waitForText("Abholadresse")
        seeAll("Herr Müller", "Karl-Heine-Str. 23", "04229 Leipzig", "Kontakt: Müller (Empfang)", "Bitte am Seiteneingang klingeln.")
        rule.onNodeWithText("+49 341 555123").performClick()
        // Robolectric records started activities instead of starting them; the next one is the
        // intent the phone tap sent.
        val dial = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+49 341 555123", dial.action to dial.data.toString())

        // The detail is a scrolling list, so lower sections must be scrolled into composition
        // before they can be checked.
        val list = rule.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Zieladresse"))
        seeAll("Flughafen Leipzig/Halle", "Terminalring 11", "04435 Schkeuditz", "Kontakt: Abflug Terminal B",
            "+49 341 2241155", "Kurzhaltezone, Ticket ziehen.")

        // Waits for an image request to api.mapbox.com under /styles/v1/ whose path carries
        // "12.221,51.424".
        rule.await { stub.requests.any { it.host == "api.mapbox.com" && it.path.startsWith("/styles/v1/") && "12.221,51.424" in it.path } }
        list.performScrollToNode(hasContentDescription("Karte"))
        // Tapping the map must open a larger view of it, described as "Karte groß".
        rule.onNodeWithContentDescription("Karte").performClick()
        rule.onNodeWithContentDescription("Karte groß").assertExists()
    }

    /**
     * An id with no matching order must give the not-found message instead of a detail.
     */
    @Test
    fun unknownOrderIdShowsNotFound() {
        open(Routes.OrderDetail.build("xx0000"))
        rule.waitForText("Auftrag nicht gefunden")
    }
}
