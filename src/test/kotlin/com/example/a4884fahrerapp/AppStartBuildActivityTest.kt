/*
 * Starts MainActivity through Robolectric's full create, start and resume sequence, the way the
 * Android host starts it, and checks what happens at app start and during the self-update. Each
 * test runs against a fresh StubServer, and the androidx startup provider is registered so that
 * WorkManager initialises as it does on a device. launch keeps the main looper running until a
 * test's condition holds. offerNewerBuild and completeDownload together simulate the system
 * DownloadManager finishing the file that the app requested. The tests cover the login screen with
 * its scheduled update check, a valid download, a corrupted download, and a missing install
 * permission.
 */
package com.example.a4884fahrerapp

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.a4884fahrerapp.update.UpdatePrefs
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** MainActivity started as the Android host starts it: the start and the self-update. */
@RunWith(RobolectricTestRunner::class)
class AppStartBuildActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var stub: StubServer

    @Before fun setUp() {
        stub = StubServer().start()
        // This step must come before the startup provider below, because WorkManager is
        // initialised from that provider and runs work only when the process name matches the
        // package name.
        app.applicationInfo.processName = app.packageName
        // Registering InitializationProvider under the "<package>.androidx-startup" authority runs
        // the app's startup initializers. That is why WorkManager.getInstance(app) works here
        // without WorkManagerTestInitHelper.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    @After fun tearDown() = stub.stop()

    /**
     * Polls in 50 ms slices of main-looper idling and sleeps 20 ms in between, so that network
     * threads can answer the stub's requests. It stops as soon as `until` holds or 10 seconds
     * pass, and it never fails on its own, so callers must assert afterwards. The final 200 ms
     * idle flushes whatever was posted after the condition became true.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java), until: () -> Boolean): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        return activity
    }

    /**
     * Only Compose hosts (RootForTest) contribute text, read from their unmerged semantics tree,
     * and ViewGroups are searched recursively. Any other View, such as a plain TextView, adds
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is RootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A node's Text property can hold several strings, and all of them are taken before its
     * children, depth first.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    /**
     * Counts every request to this endpoint since the stub started or since the last
     * clearRequests.
     */
    private val updateChecks get() = stub.requests.count { it.path == "/apk/update.php" }
    private val downloadManager get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val downloads get() = shadowOf(downloadManager)

    @Test
    fun startShowsLoginSchedulesAndChecksForUpdates() {
        val activity = launch { updateChecks == 1 }
        assertTrue(texts(activity.window.decorView).containsAll(listOf("Fahrer-Login", "Anmelden")))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("app_update_check").get()
        // single() also proves that exactly one piece of work is queued under this unique name.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        assertEquals(1, updateChecks)
        assertEquals(0, downloads.requestCount)
    }

    /** Installs the stub's file as the system's finished download and announces it. */
    private fun completeDownload(id: Long, bytes: ByteArray) {
        // Marks the request as successful in the shadow, serves `bytes` as the content of that
        // download's URI, and then broadcasts the completion. The content is registered before the
        // broadcast so that the app's receiver finds the bytes when it reads the file.
        shadowOf(downloads.getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        val uri = downloadManager.getUriForDownloadedFile(id)
        shadowOf(app.contentResolver).registerInputStream(uri, bytes.inputStream())
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Makes the stub advertise version 1.1, build 2, and grants the install permission. It then
     * launches with the UPDATE_NOW action until exactly one download has been enqueued, and
     * returns that download's id.
     */
    private fun offerNewerBuild(): Long {
        stub.updates.version = "1.1"
        stub.updates.build = 2
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch(Intent(app, MainActivity::class.java).setAction("com.example.a4884fahrerapp.action.UPDATE_NOW")) { downloads.requestCount == 1 }
        // The query has no filter, so its first row is the single enqueued download.
        val id = downloadManager.query(DownloadManager.Query())
            .use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        assertEquals(Uri.parse("https://updates.example/apk/app-2.apk"), shadowOf(downloads.getRequest(id)).uri)
        return id
    }

    @Test
    fun newerBuildIsDownloadedCheckedAndHandedToTheInstaller() {
        val id = offerNewerBuild()
        // The file is fetched from the stub itself, so its checksum matches what the update check
        // reported.
        completeDownload(id, URL("https://updates.example/apk/app-2.apk").readBytes())
        assertEquals(2, UpdatePrefs.getDownloadedBuild(app))
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun wrongChecksumStartsNothing() {
        val id = offerNewerBuild()
        // These bytes do not match the expected checksum, so no installer starts and a toast
        // reports the broken file.
        completeDownload(id, "manipuliert".toByteArray())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Update-Datei ist fehlerhaft.", ShadowToast.getTextOfLatestToast())
        // not counted as downloaded, so the next check offers the build again
        assertEquals(0, UpdatePrefs.getDownloadedBuild(app))
    }

    @Test
    fun withoutInstallPermissionOpensSettingsAndWithin12HoursDoesNothing() {
        stub.updates.build = 2
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertEquals(0, downloads.requestCount)

        stub.clearRequests()
        // The condition `{ false }` makes launch wait its full 10 seconds, so even a late update
        // check would have reached the stub before the count is checked.
        launch { false }
        assertEquals(0, updateChecks)
    }
}
