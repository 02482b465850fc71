/*
 * Checks a server for a newer build and, if one is found, downloads the APK with DownloadManager
 * and opens the system installer. checkAndUpdate runs the steps in order: throttle check,
 * fetchUpdateInfo, isNewer, install permission, then enqueueApkDownload. A receiver catches the
 * finished download, verifies its SHA-256 when one is supplied, and only then records the build in
 * UpdatePrefs and starts the installer.
 */
package com.example.a4884fahrerapp.update

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Prüft, ob die Installation erlaubt ist; wenn nicht, fordert sie an. */
fun ensureInstallPermission(activity: Activity, onReady: () -> Unit) {
    // Before Android 8.0 there is no per-app install permission, so onReady runs at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { onReady(); return }
    val ok = activity.packageManager.canRequestPackageInstalls()
    if (ok) onReady() else {
        val uri = Uri.parse("package:${activity.packageName}")
        // onReady is not run on this branch; the user is taken to this package's settings screen
        // instead.
        activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri))
    }
}

/** Lädt die Update-Info vom Server; bei jedem Fehler null. */
suspend fun fetchUpdateInfo(): UpdateInfo? = withContext(Dispatchers.IO) {
    // A network error, timeout, HTTP error status, invalid JSON or missing apk_url or direct_url
    // all end in null.
    try {
        val url = URL("https://updates.example/apk/update.php")
        (url.openConnection() as HttpURLConnection).run {
            connectTimeout = 5000
            readTimeout = 5000
            val txt = inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(txt)
            // apk_url and direct_url are required via getString; version defaults to "0.0.0", and
            // build and size_bytes to 0.
            UpdateInfo(
                version = j.optString("version","0.0.0"),
                build = j.optInt("build",0),
                apk_url = j.getString("apk_url"),
                direct_url = j.getString("direct_url"),
                sha256 = j.optString("sha256"),
                size_bytes = j.optLong("size_bytes",0)
            )
        }
    } catch (e: Exception) { null }
}

/** Entscheidet, ob remote neuer ist als lokal. */
fun isNewer(localCode: Int, remoteBuild: Int, localName: String, remoteVersion: String): Boolean {
    // A positive remote build is compared numerically: 57 against local 56 gives true, 56 gives
    // false; without one, any differing version name counts, with no ordering.
    return if (remoteBuild > 0) remoteBuild > localCode else remoteVersion != localName
}

/** Download mit DownloadManager + Installer-Intent. */
fun downloadAndPromptInstall(
    context: Context,
    url: String,
    fileName: String,
    onEnqueued: (() -> Unit)? = null
) {
    enqueueApkDownload(context, url, fileName, "", null)
    // Runs right after queuing, before the file has finished downloading.
    onEnqueued?.invoke()
}

/** SHA-256 des heruntergeladenen Inhalts als Hex-String; bei Fehler null. */
private fun sha256Of(context: Context, uri: Uri): String? = try {
    // A null stream or a read error yields null, which the caller treats as a mismatch.
    context.contentResolver.openInputStream(uri)?.use { input ->
        val md = MessageDigest.getInstance("SHA-256")
        // Hashes in 8 KiB chunks so the APK is not held in memory whole.
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all; byte -1 prints as "ff"
        // because the formatter treats a Byte as unsigned.
        md.digest().joinToString("") { "%02x".format(it) }
    }
} catch (e: Exception) { null }

/** Download mit DownloadManager; prüft die Prüfsumme, falls angegeben, vor dem Installer-Intent. */
private fun enqueueApkDownload(
    context: Context,
    url: String,
    fileName: String,
    expectedSha256: String,
    onDownloaded: (() -> Unit)?
) {
    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val req = DownloadManager.Request(Uri.parse(url))
        .setTitle("Beispiel FahrerApp – Update")
        .setDescription("Lade neue Version …")
        .setDestinationInExternalFilesDir(
            context,
            Environment.DIRECTORY_DOWNLOADS,
            fileName
        )
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)

    // This id is what the completion broadcast is matched against.
    val id = dm.enqueue(req)

    val br = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val doneId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // The broadcast fires for every DownloadManager download; others are ignored and the
            // receiver stays registered until its own id arrives.
            if (doneId != id) return
            ctx.unregisterReceiver(this)

            // A null URI means the download did not succeed; it ends silently and the build is not
            // recorded.
            val uri = dm.getUriForDownloadedFile(id) ?: return
            if (expectedSha256.isNotBlank()) {
                val actual = sha256Of(ctx, uri)
                // The expected hash is trimmed and compared case-insensitively, so uppercase
                // server hashes still match.
                if (actual == null || !actual.equals(expectedSha256.trim(), ignoreCase = true)) {
                    dm.remove(id)
                    Toast.makeText(ctx, "Update-Datei ist fehlerhaft.", Toast.LENGTH_LONG).show()
                    return
                }
            }
            // Only a complete and checked file counts as downloaded; a failed one is tried again.
            onDownloaded?.invoke()
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because ctx is the application context, not an activity; the
                // read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try { ctx.startActivity(install) }
            catch (_: ActivityNotFoundException) {
                Toast.makeText(ctx, "Kein Installer gefunden.", Toast.LENGTH_LONG).show()
            }
        }
    }
    // Registered on the application, so it outlives an activity that is destroyed meanwhile.
    context.applicationContext.registerReceiver(br, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
}

/** Haupt-Flow: prüfen → entscheiden → Berechtigung sicherstellen → laden. */
fun checkAndUpdate(activity: Activity, localVersionCode: Int, localVersionName: String) {
    // lifecycleScope cancels the check with the activity; otherwise a fresh main-thread scope is
    // used, tied to no lifecycle.
    val scope = (activity as? LifecycleOwner)?.lifecycleScope ?: CoroutineScope(Dispatchers.Main)
    scope.launch {
        // Nicht öfter als alle 12 h prüfen
        if (!UpdatePrefs.shouldAutoCheck(activity, 12)) return@launch
        // Marked before fetching, so a failed fetch also counts and the next try waits another 12
        // hours.
        UpdatePrefs.markChecked(activity)

        val info = fetchUpdateInfo() ?: return@launch
        // A stored 57 with server build 57 stops here, so a verified download is not repeated.
        val already = UpdatePrefs.getDownloadedBuild(activity)
        if (already >= info.build) return@launch   // schon geladen
        if (!isNewer(localVersionCode, info.build, localVersionName, info.version)) return@launch

        ensureInstallPermission(activity) {
            val safeName = "BeispielFahrerApp-${info.build}-${info.version}.apk"
            // Build 57, version "1.4.0" gives BeispielFahrerApp-57-1.4.0.apk; direct_url, not
            // apk_url, is downloaded.
            enqueueApkDownload(activity, info.direct_url, safeName, info.sha256) {
                UpdatePrefs.setDownloadedBuild(activity.applicationContext, info.build)
            }
        }
    }
}
