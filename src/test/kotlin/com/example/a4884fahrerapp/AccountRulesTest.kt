/*
 * Checks the account rules of AuthRepository and VehicleViewModel against the inherited stub
 * server. Blank logins and a missing token send no request, and a session without a lifetime gets
 * 24 hours. Logout keeps the token when the server rejects it, and vehicle loading needs a driver
 * id above zero and clears the list on failure. The tests read stub.requests to prove which calls
 * went out.
 */
package com.example.a4884fahrerapp

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.a4884fahrerapp.data.AuthRepository
import com.example.a4884fahrerapp.data.VehicleRepository
import com.example.a4884fahrerapp.feature.vehicle.VehicleViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

@RunWith(AndroidJUnit4::class)
class AccountRulesTest : AppTestSupport() {
    /**
     * lazy defers construction to the first use inside a test, which comes after setUp has run.
     */
    private val auth by lazy { AuthRepository(tokenStore) }

    @Before override fun setUp() = super.setUp()
    @After override fun tearDown() = super.tearDown()

    @Test
    fun loginWithEitherFieldBlankSendsNothing() = runBlocking {
        // The expected result is a pair of success flag and message. A value of only spaces counts
        // as blank, as both calls show.
        val blank = false to "Bitte Benutzername/E-Mail und Passwort eingeben"
        assertEquals(blank, auth.login("mueller", " "))
        assertEquals(blank, auth.login("  ", "taxi2024"))
        assertEquals(emptyList<Any>(), stub.requests)
    }

    @Test
    fun sessionWithoutLifetimeExpiresAfter24Hours() {
        stub.stop()
        // The stub is restarted with sessionSeconds = null for this test only, and the stored
        // expiry then must lie 24 hours ahead.
        stub = StubServer(sessionSeconds = null).start()
        val now = System.currentTimeMillis() / 1000
        login()
        val expires = runBlocking { tokenStore.getExpiresAtOrNull()!! }
        // The range allows 60 s between taking now and storing the expiry. For example, now = 1000
        // accepts 87400..87460.
        assertTrue("$expires", expires in now + 24 * 3600..now + 24 * 3600 + 60)
    }

    @Test
    fun logoutClearsTokenOnlyWhenServerConfirms() = runBlocking {
        // With no token stored, logout fails locally before any request is sent.
        assertEquals(false to "Kein Token vorhanden", auth.logout())
        assertEquals(emptyList<Any>(), stub.requests)
        tokenStore.save(101, "abgelaufen", null)
        assertEquals(false to "Sitzung ungültig oder abgelaufen. Bitte neu anmelden.", auth.logout())
        // The server's rejection leaves the stored token in place.
        assertEquals("abgelaufen", tokenStore.getTokenOrNull())
    }

    @Test
    fun vehicleLoadNeedsValidDriverIdAndClearsListOnFailure() {
        val vm = VehicleViewModel(VehicleRepository(tokenStore), auth, tokenStore)
        // refresh runs asynchronously, so the helper idles the main looper until loading clears.
        // It fails after 10 s.
        fun refresh(): VehicleViewModel.UiState {
            vm.refresh()
            val end = System.currentTimeMillis() + 10_000
            while (vm.state.value.loading) {
                check(System.currentTimeMillis() < end) { "refresh did not finish" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return vm.state.value
        }
        val noId = "Keine gültige Fahrer-ID im TokenStore"
        assertEquals(noId, refresh().error)
        // Driver id 0 counts as invalid, just like no id at all, and neither case reaches the
        // server.
        runBlocking { tokenStore.save(0, "t", null) }
        assertEquals(noId, refresh().error)
        assertTrue(stub.requests.isEmpty())

        login()
        // After a real login, the stub supplies the vehicles 11, 12 and 13 in that order.
        assertEquals(listOf(11, 12, 13), refresh().vehicles.map { it.id })
        // With the backend marked down, the refresh fails with HTTP 503. It empties the list
        // instead of keeping the vehicles loaded before.
        stub.down += StubServer.Service.BACKEND
        val failed = refresh()
        assertEquals(emptyList<Any>(), failed.vehicles)
        assertTrue(failed.error!!, failed.error!!.startsWith("HTTP 503"))
    }
}
