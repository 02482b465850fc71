package com.example.a4884fahrerapp.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** DataStore für die Fahrzeugauswahl – einfacher Key/Value-Store */
private val Context.vehicleDataStore: DataStore<Preferences> by preferencesDataStore(name = "vehicle_store")

/** Speichert & liest die zuletzt ausgewählte Fahrzeug-ID */
class SelectedVehicleStore(private val context: Context) {
    // The key name is what gets persisted; renaming it leaves earlier saved IDs unreadable, so the
    // getter then returns null.
    private val KEY_VEHICLE_ID = intPreferencesKey("selected_vehicle_id")

    /** Setzt die gewählte Fahrzeug-ID und persistiert sie. */
    suspend fun setSelectedVehicleId(id: Int) {
        // Overwrites any earlier ID, so only the latest choice is kept.
        context.vehicleDataStore.edit { it[KEY_VEHICLE_ID] = id }
    }

    /** Liest die zuletzt gewählte Fahrzeug-ID, falls vorhanden. */
    suspend fun getSelectedVehicleIdOrNull(): Int? =
        context.vehicleDataStore.data
            .map { prefs -> prefs[KEY_VEHICLE_ID] }
            .first()
}
