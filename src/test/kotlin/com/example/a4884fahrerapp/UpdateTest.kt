/*
 * Tests the app's update check. A periodic WorkManager job is run through the test driver against
 * the stub update service, and the notifications it posts are read through Robolectric. Other
 * checks cover isNewer's build and version comparison and UpdatePrefs' 12-hour gate, which is kept
 * in the "update_prefs" shared preferences.
 */
package com.example.a4884fahrerapp

import android.app.NotificationManager
import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.a4884fahrerapp.update.UpdatePrefs
import com.example.a4884fahrerapp.update.isNewer
import com.example.a4884fahrerapp.update.scheduleUpdateChecks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest : AppTestSupport() {
    @Before override fun setUp() = super.setUp()
    @After override fun tearDown() = super.tearDown()

    private val notifications get() = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Runs the periodic check that scheduleUpdateChecks enqueues, as WorkManager does. */
    private fun runPeriodicCheck() {
        scheduleUpdateChecks(ctx)
        // Queried again on each call because the work's state changes; single() also fails if the
        // unique name has more than one work.
        val work = { WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("app_update_check").get().single() }
        // Clearing first makes the request log hold only what this run sends.
        stub.clearRequests()
        // Marking constraints and period delay as met runs the periodic work now instead of
        // waiting.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.run { setAllConstraintsMet(work().id); setPeriodDelayMet(work().id) }
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s until a request arrived and the work left RUNNING;
        // periodic work goes back to ENQUEUED rather than finishing.
        while ((stub.requests.isEmpty() || work().state == WorkInfo.State.RUNNING) && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun workerNotifiesOfNewerBuildAndItsTapRunsUpdateNow() {
        stub.updates.build = 2
        runPeriodicCheck()
        // The notification's PendingIntent keeps the intent it will send; tapping must reach
        // MainActivity with the UPDATE_NOW action.
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals("com.example.a4884fahrerapp.action.UPDATE_NOW", tap.action)
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
    }

    /**
     * Three runs stay quiet: one with no newer build, one where build 2 is already downloaded, and
     * one with the update service down.
     */
    @Test
    fun workerStaysQuietWithoutNewerBuildOrAnswer() {
        runPeriodicCheck()
        assertEquals(1, stub.requests.count { it.path == "/apk/update.php" })
        stub.updates.build = 2
        UpdatePrefs.setDownloadedBuild(ctx, 2)
        runPeriodicCheck()
        stub.down += stubs.server.StubServer.Service.UPDATES
        // Resetting the downloaded build leaves only the outage to keep the third run quiet.
        UpdatePrefs.setDownloadedBuild(ctx, 0)
        runPeriodicCheck()
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun newerBuildAndTwelveHourGate() {
        // With builds 1 and 2 the build decides; with equal builds the versions are ignored. A
        // second build of 0 falls back to the version strings, so "1.1" over "1.0" is newer.
        assertTrue(isNewer(1, 2, "1.0", "1.1"))
        assertFalse(isNewer(2, 2, "1.0", "1.1"))
        assertTrue(isNewer(1, 0, "1.0", "1.1"))
        assertFalse(isNewer(1, 0, "1.0", "1.0"))

        // Fresh preferences allow a check, and markChecked blocks it.
        assertTrue(UpdatePrefs.shouldAutoCheck(ctx, 12))
        UpdatePrefs.markChecked(ctx)
        assertFalse(UpdatePrefs.shouldAutoCheck(ctx, 12))
        // Moving last_check_ms back 13 h (46,800,000 ms) passes the 12-hour gate again.
        ctx.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_check_ms", System.currentTimeMillis() - 13 * 3600_000L).commit()
        assertTrue(UpdatePrefs.shouldAutoCheck(ctx, 12))
    }
}
