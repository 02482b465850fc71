/*
 * Keeps a driver's session (id, token, optional expiry) and profile fields in one Preferences
 * DataStore, and exposes them as flows and one-shot reads. Session and profile share the store, so
 * clear() wipes both, and the flows emit again after any write to either part. Writers only set
 * non-null values, so earlier values stay in place.
 */
package com.example.a4884fahrerapp.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** DataStore für Sitzung und Profil */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session_store")

class TokenStore(private val context: Context) {
    // The string names are the keys on disk, so changing one makes values stored under the old
    // name unreachable.
    private val KEY_FAHRER = intPreferencesKey("fahrer_id")
    private val KEY_TOKEN = stringPreferencesKey("session_token")
    private val KEY_EXPIRES_AT = longPreferencesKey("expires_at_epoch")
    private val KEY_NAME = stringPreferencesKey("profile_name")
    private val KEY_STREET = stringPreferencesKey("profile_street")
    private val KEY_PLZ = stringPreferencesKey("profile_postalCode")
    private val KEY_CITY = stringPreferencesKey("profile_city")
    private val KEY_EMAIL = stringPreferencesKey("profile_email")
    private val KEY_PHONE = stringPreferencesKey("profile_phone")

    val driverNameFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[KEY_NAME]
    }
    // Emits a new profile after any change to the store, including token writes. Fields that were
    // never saved are null.
    val profileFlow: Flow<DriverProfile> = context.dataStore.data.map { prefs ->
        DriverProfile(
            name = prefs[KEY_NAME],
            street = prefs[KEY_STREET],
            postalCode = prefs[KEY_PLZ],
            city = prefs[KEY_CITY],
            email = prefs[KEY_EMAIL],
            phone = prefs[KEY_PHONE]
        )
    }

    suspend fun save(fahrerId: Int, token: String, expiresAtEpoch: Long?) {
        context.dataStore.edit { prefs ->
            prefs[KEY_FAHRER] = fahrerId
            prefs[KEY_TOKEN] = token
            // A null expiry keeps any expiry stored by an earlier save instead of removing it.
            if (expiresAtEpoch != null) prefs[KEY_EXPIRES_AT] = expiresAtEpoch
        }
    }

    suspend fun clear() {
        // Removes the profile fields as well as the session.
        context.dataStore.edit { prefs -> prefs.clear() }
    }

    suspend fun getTokenOrNull(): String? {
        // first() takes the current snapshot and stops collecting, so the call returns once
        // instead of following updates.
        return context.dataStore.data.map { it[KEY_TOKEN] }.first()
    }

    suspend fun getFahrerIdOrNull(): Int? {
        return context.dataStore.data.map { it[KEY_FAHRER] }.first()
    }

    suspend fun getExpiresAtOrNull(): Long? {
        return context.dataStore.data.map { it[KEY_EXPIRES_AT] }.first()
    }

    // Shortens long tokens to their first 8 and last 4 characters for display
    suspend fun tokenPreview(): String {
        val t = getTokenOrNull()
        // A 20-character token becomes its first 8 characters, the ellipsis and its last 4, which
        // is 13 characters in all. Tokens of 12 or fewer characters come back whole.
        return if (t == null) "(kein Token)" else if (t.length > 12) t.take(8) + "…" + t.takeLast(4) else t
    }

    suspend fun saveProfile(
        name: String? = null,
        street: String? = null,
        postalCode: String? = null,
        city: String? = null,
        email: String? = null,
        phone: String? = null
    ) {
        context.dataStore.edit { prefs ->
            if (name != null) prefs[KEY_NAME] = name
            if (street != null) prefs[KEY_STREET] = street
            if (postalCode != null) prefs[KEY_PLZ] = postalCode
            if (city != null) prefs[KEY_CITY] = city
            if (email != null) prefs[KEY_EMAIL] = email
            if (phone != null) prefs[KEY_PHONE] = phone
        }
    }
}
