/*
 * Persists the three theme settings in a preferences DataStore named theme_prefs and exposes them
 * together as one flow. Readers collect flow() to get follow-system, dark and palette at once,
 * with defaults filled in. Each suspend setter edits a single key, after which the flow emits the
 * updated triple.
 */
package com.example.a4884fahrerapp.ui.theme

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** DataStore für das Farbschema */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "theme_prefs")

object ThemePrefs {
    private val KEY_FOLLOW_SYSTEM = booleanPreferencesKey("follow_system")
    private val KEY_DARK = booleanPreferencesKey("dark")
    private val KEY_PALETTE = stringPreferencesKey("palette")

    // Emits on each DataStore change; missing keys default to following the system, light mode and
    // the Taxi palette.
    fun flow(context: Context): Flow<Triple<Boolean, Boolean, Palette>> =
        context.dataStore.data.map { p ->
            val palName = p[KEY_PALETTE] ?: "Taxi"
            // Unbekannte gespeicherte Namen fallen auf Taxi zurück
            val pal = runCatching { Palette.valueOf(palName) }.getOrDefault(Palette.Taxi)
            // The order is follow-system, dark, palette, matching the flow's declared type.
            Triple(
                p[KEY_FOLLOW_SYSTEM] ?: true,
                p[KEY_DARK] ?: false,
                pal
            )
        }

    suspend fun setFollowSystem(context: Context, v: Boolean) =
        context.dataStore.edit { it[KEY_FOLLOW_SYSTEM] = v }

    suspend fun setDark(context: Context, v: Boolean) =
        context.dataStore.edit { it[KEY_DARK] = v }

    // Stores the enum constant name, which flow() parses back with valueOf.
    suspend fun setPalette(context: Context, v: Palette) =
        context.dataStore.edit { it[KEY_PALETTE] = v.name }
}
