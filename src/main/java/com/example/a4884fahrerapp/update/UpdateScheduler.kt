/*
 * Registers a WorkManager job running UpdateWorker about every 12 hours, only while connected and
 * the battery is not low; KEEP leaves an existing "app_update_check" job in place, so repeated
 * calls do not reset its schedule.
 */
package com.example.a4884fahrerapp.update

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

fun scheduleUpdateChecks(context: Context) {
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .setRequiresBatteryNotLow(true)
        .build()

    val req = PeriodicWorkRequestBuilder<UpdateWorker>(12, TimeUnit.HOURS)
        .setConstraints(constraints)
        .build()

    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork("app_update_check", ExistingPeriodicWorkPolicy.KEEP, req)
}
