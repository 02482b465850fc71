@file:JvmName("CurrentTripStoreKt")

package com.example.a4884fahrerapp.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore per process for the "current_trip" file.
 */
internal val Context.tripDataStore by preferencesDataStore(name = "current_trip")
