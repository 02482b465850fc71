/*
 * A WorkManager job compares the server's latest build with the installed build and the one
 * already downloaded. Only when the server's is newer does it post a notification whose tap sends
 * MainActivity the update action. Each return is Result.success, so no update or an old one is not
 * treated as an error.
 */
package com.example.a4884fahrerapp.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.example.a4884fahrerapp.MainActivity
import com.example.a4884fahrerapp.R

/** Periodischer Update-Check im Hintergrund; meldet eine neuere Version per Benachrichtigung. */
class UpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * ACTION_UPDATE_NOW is public so other classes can compare an incoming intent's action with
     * it. The channel and notification ids are fixed, so a later notice replaces the earlier one
     * instead of adding a second.
     */
    companion object {
        const val ACTION_UPDATE_NOW = "com.example.a4884fahrerapp.action.UPDATE_NOW"
        private const val CHANNEL_ID = "app_update"
        private const val NOTIFICATION_ID = 4884
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // No answer or no newer build ends the work without a notification.
        val info = fetchUpdateInfo() ?: return Result.success()
        // When the downloaded build is at or above the server's build, there is nothing new to
        // announce.
        if (UpdatePrefs.getDownloadedBuild(ctx) >= info.build) return Result.success()
        val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists from API 28 (P) on, and older devices use the deprecated int
        // versionCode. toInt keeps only the low 32 bits of the long.
        val localCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else @Suppress("DEPRECATION") pInfo.versionCode
        // isNewer receives both build codes and both version names. A missing local versionName is
        // passed as 0.0.0.
        if (!isNewer(localCode, info.build, pInfo.versionName ?: "0.0.0", info.version)) return Result.success()

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on every run. Creating a channel that already exists leaves it as
        // it is, apart from name and description changes.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "App-Updates", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // The tap opens MainActivity with UPDATE_NOW, which runs the update check.
        val open = Intent(ctx, MainActivity::class.java)
            .setAction(ACTION_UPDATE_NOW)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on. With request code 0 and
        // FLAG_UPDATE_CURRENT, every notice reuses one PendingIntent with the latest extras.
        val pi = PendingIntent.getActivity(
            ctx, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_update)
            .setContentTitle("Update verfügbar")
            .setContentText("Version ${info.version} (Build ${info.build}) – tippen zum Installieren")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // From API 33 on, posting needs the POST_NOTIFICATIONS permission. Without it nothing is
        // shown, yet the work still returns success.
        nm.notify(NOTIFICATION_ID, notification)
        return Result.success()
    }
}
