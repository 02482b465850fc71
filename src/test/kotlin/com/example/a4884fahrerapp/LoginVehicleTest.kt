/*
 * Runs the login screen and the vehicle choice inside the full AppNav tree against the stub. The
 * tests cover input validation, wrong and correct credentials with the stored session, choosing a
 * vehicle through to the home screen, and logging out from the vehicle choice screen.
 */
package com.example.a4884fahrerapp

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.a4884fahrerapp.data.SelectedVehicleStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoginVehicleTest : AppTestSupport() {
    @get:Rule val rule = createComposeRule()

    @Before override fun setUp() {
        super.setUp()
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    @After override fun tearDown() = super.tearDown()

    /**
     * Relies on the user field being the first text field and the password field the second, in
     * composition order.
     */
    private fun typeLogin(user: String, password: String) {
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(user)
        fields[1].performTextReplacement(password)
        rule.onNodeWithText("Anmelden").performClick()
    }

    @Test
    fun loginStoresSessionAndOpensVehicleChoice() {
        rule.showApp()
        rule.onNodeWithText("Anmelden").performClick()
        rule.waitForText("Bitte Benutzername/E-Mail und Passwort eingeben")

        typeLogin("mueller", "falsch")
        rule.waitForText("Benutzername oder Passwort falsch.")
        // A rejected login stores no token.
        assertNull(runBlocking { tokenStore.getTokenOrNull() })

        val before = System.currentTimeMillis() / 1000
        typeLogin("mueller", "taxi2024")
        rule.waitForText("F-TX 1042")
        runBlocking {
            assertEquals(101, tokenStore.getFahrerIdOrNull())
            assertTrue(tokenStore.getTokenOrNull()!!.isNotBlank())
            val expires = tokenStore.getExpiresAtOrNull()!!
            // The expiry must fall between eight hours and eight hours plus 60 seconds after
            // `before`. For example, with before = 1000 the accepted range is 29800 to 29860.
            assertTrue(expires >= before + 8 * 3600 && expires <= before + 8 * 3600 + 60)
        }
    }

    @Test
    fun vehicleTapStoresBindsAndOpensHome() {
        rule.showApp()
        typeLogin("yilmaz", "fahrer123")
        rule.waitForText("F-EY 2078")
        // Counts the vehicle-list loads, so the refresh is shown to cause another request.
        val loads = { stub.requests.count { it.path.endsWith("vehicles/available") } }
        val before = loads()
        rule.onNodeWithText("Aktualisieren").performClick()
        rule.await { loads() > before }

        // The tap goes through the semantics click action of the list entry, not through a touch
        // on its position.
        rule.onNode(hasClickAction() and hasText("F-EY 2078")).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Frei")
        assertEquals(22, runBlocking { SelectedVehicleStore(ctx).getSelectedVehicleIdOrNull() })
        val choose = stub.requests.last { it.path.endsWith("vehicles/choose") }
        // The choice is sent to the server as the numeric id 22.
        assertEquals("22", choose.json!!["fahrzeug_id"].toString())
    }

    @Test
    fun backArrowOnVehicleChoiceLogsOut() {
        rule.showApp()
        typeLogin("mueller", "taxi2024")
        rule.waitForText("F-TX 1042")
        // The back arrow on the vehicle choice screen sends a logout request to the server and
        // clears the local token.
        rule.onNodeWithContentDescription("Zurück").performClick()
        rule.await { stub.requests.any { it.path.endsWith("session/logout") } }
        rule.await { runBlocking { tokenStore.getTokenOrNull() } == null }
    }
}
