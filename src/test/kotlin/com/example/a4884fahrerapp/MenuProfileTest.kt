/*
 * Robolectric Compose tests for the driver menu and the profile screen, run against StubServer and
 * the tokenStore kept by AppTestSupport. Each test starts logged in and opens a screen by route.
 * The first test checks that menu entries navigate and that logout clears the token. The second
 * checks that a profile save reaches both server and cache. The third checks that server errors
 * and an invalid token leave session and cache untouched.
 */
package com.example.a4884fahrerapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.a4884fahrerapp.nav.Routes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.server.StubServer

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class MenuProfileTest : AppTestSupport() {
    @get:Rule val rule = createComposeRule()

    @Before override fun setUp() {
        super.setUp()
        // Runs after super.setUp(), so the login works on the state the base class prepares for
        // each test.
        login()
    }
    @After override fun tearDown() = super.tearDown()

    private fun tap(text: String) {
        // Matching clickable and text together skips plain labels with the same text; waiting for
        // idle lets navigation finish before the next lookup.
        rule.onNode(hasClickAction() and hasText(text)).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    private fun back() = rule.onNodeWithContentDescription("Zurück").performClick().also { rule.waitForIdle() }
    /**
     * A text field's label is part of its Text semantics, so hasText(label) finds the input by its
     * label.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Blocks for the profile flow's first emission, the cached profile as stored right now.
     */
    private fun cached() = runBlocking { tokenStore.profileFlow.first() }

    /**
     * Logout must both reach the server (a request path ending in session/logout) and drop the
     * stored token.
     */
    @Test
    fun menuShowsDriverNameOpensScreensAndLogsOut() {
        rule.open(Routes.Menu.route)
        rule.waitForText("Jonas Müller")
        tap("Jonas Müller"); rule.waitForText("Speichern"); back()
        tap("Aufträge"); rule.waitForText("Vorbestellt"); back()
        tap("Einstellungen"); rule.waitForText("Sprachansagen"); back()
        rule.onNodeWithText("Logout").performClick()
        rule.waitForText("Anmelden")
        assertTrue(stub.requests.any { it.path.endsWith("session/logout") })
        assertNull(runBlocking { tokenStore.getTokenOrNull() })
    }

    @Test
    fun profileLoadsEditsAndSavesToServerAndCache() {
        rule.open(Routes.Profile.route)
        rule.waitForText("Hauptstraße 12")
        field("Straße").performTextReplacement("Neue Str. 1")
        field("Telefon").performTextReplacement("+49 341 1")
        rule.onNodeWithText("Speichern").performClick()
        rule.waitForText("Profil gespeichert")
        // Both edited fields are compared as one pair, so a single assert covers street and phone.
        assertEquals("Neue Str. 1" to "+49 341 1", cached().let { it.street to it.phone })
        // Writing the cache directly and then seeing "Alt" shows the open screen follows the
        // cached profile.
        runBlocking { tokenStore.saveProfile(street = "Alt") }
        rule.waitForText("Alt")
        // Reopening shows the saved "Neue Str. 1" again rather than the cached "Alt", so a fresh
        // open takes the server's profile.
        back(); rule.go(Routes.Profile.route)
        rule.waitForText("Neue Str. 1")
    }

    @Test
    fun failuresShowTheirMessageAndKeepSessionAndCache() {
        runBlocking { tokenStore.saveProfile(name = "Im Cache", city = "Leipzig") }
        // With the backend down, the menu can only get the name from the cache seeded just above.
        stub.down += StubServer.Service.BACKEND
        rule.open(Routes.Menu.route)
        rule.waitForText("Im Cache")
        rule.onNodeWithText("Logout").performClick()
        rule.waitForText("HTTP 503", substring = true)
        // After the failed logout the menu stays open and the token is still stored.
        rule.onNodeWithText("Menü").assertExists()
        assertNotNull(runBlocking { tokenStore.getTokenOrNull() })

        tap("Im Cache")
        rule.waitForText("HTTP 503", substring = true)
        rule.waitForText("Leipzig")
        stub.down.clear()
        // The backend is up again, but the token is replaced, so the save fails for the session
        // rather than with HTTP 503.
        runBlocking { tokenStore.save(101, "abgelaufen", null) }
        field("Ort").performTextReplacement("Halle")
        rule.onNodeWithText("Speichern").performClick()
        rule.waitForText("Sitzung ungültig oder abgelaufen. Bitte neu anmelden.")
        // The failed save leaves the cached city as it was.
        assertEquals("Leipzig", cached().city)
    }
}
