/*
 * Keeps two values in the private "update_prefs" SharedPreferences: when updates were last checked
 * and which build last downloaded with a passing check. apply() writes in the background, while
 * reads in the same process see the new value at once.
 */
package com.example.a4884fahrerapp.update

import android.content.Context

import java.util.concurrent.TimeUnit

object UpdatePrefs {
    private const val PREF = "update_prefs"
    private const val KEY_DOWNLOADED_BUILD = "downloaded_build"
    private const val KEY_LAST_CHECK_MS = "last_check_ms"

    fun shouldAutoCheck(ctx: Context, minHoursBetweenChecks: Long = 12): Boolean {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val last = sp.getLong(KEY_LAST_CHECK_MS, 0L)
        // With 12 hours the threshold is 43,200,000 ms; a missing timestamp of 0 passes, while a
        // clock set back before the stored time fails until it catches up.
        return (System.currentTimeMillis() - last) >= TimeUnit.HOURS.toMillis(minHoursBetweenChecks)
    }
    fun markChecked(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis()).apply()
    }

    fun getDownloadedBuild(ctx: Context): Int =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_DOWNLOADED_BUILD, 0)
    fun setDownloadedBuild(ctx: Context, build: Int) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putInt(KEY_DOWNLOADED_BUILD, build).apply()
    }
}
