/*
 * Keeps the current trip in the current_trip DataStore: set writes the order number and start
 * time, clear removes them, and each reader takes a single snapshot rather than observing changes.
 */
package com.example.a4884fahrerapp.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal val Context.tripDataStore by preferencesDataStore(name = "current_trip")

class CurrentTripStore(private val context: Context) {
    private val KEY_NR = stringPreferencesKey("auftragsnummer")
    private val KEY_TS = longPreferencesKey("started_at")

    suspend fun set(auftragsnummer: String) {
        context.tripDataStore.edit {
            it[KEY_NR] = auftragsnummer
            // Each set call overwrites the start time, so setting again restarts it.
            it[KEY_TS] = System.currentTimeMillis()
        }
    }

    suspend fun clear() {
        // Removes all keys, so isActive then returns false.
        context.tripDataStore.edit { it.clear() }
    }

    // Returns null when no order number is stored.
    suspend fun getNr(): String? =
        context.tripDataStore.data.map { it[KEY_NR] }.first()

    // A trip counts as active while a non-blank order number is stored.
    suspend fun isActive(): Boolean =
        context.tripDataStore.data.map { !it[KEY_NR].isNullOrBlank() }.first()
}
