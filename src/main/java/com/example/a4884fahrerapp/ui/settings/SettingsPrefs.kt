/*
 * Stores the home and map settings in a Preferences DataStore and streams them as AppSettings
 * snapshots. The flow reads every key on each emission and fills in a default for any key never
 * written. Each setter writes one key, and DataStore then re-emits, so collectors of the flow see
 * the new value.
 */
package com.example.a4884fahrerapp.ui.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** DataStore für die Home- und Karteneinstellungen */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings_prefs")

object SettingsPrefs {

    private val KEY_HOME_UI  = stringPreferencesKey("home_ui")
    private val KEY_PULSE    = booleanPreferencesKey("pulse_frame")
    private val KEY_HAPTIC   = booleanPreferencesKey("haptics")
    private val KEY_SOUND    = booleanPreferencesKey("sounds")
    private val KEY_CENTER   = booleanPreferencesKey("auto_center")
    private val KEY_MAP      = stringPreferencesKey("map_style")

    fun flow(context: Context): Flow<AppSettings> =
        context.dataStore.data.map { p ->
            // An unknown stored value falls back to the sign layout.
            val homeUi = try {
                // A missing key also yields SIGN, because the default passed to valueOf is SIGN's
                // own name.
                HomeTaxiUi.valueOf(p[KEY_HOME_UI] ?: HomeTaxiUi.SIGN.name)
            } catch (_: Throwable) { HomeTaxiUi.SIGN }

            // Arguments are positional and must follow the AppSettings constructor order. The
            // defaults turn pulse, haptics and auto-center on, turn sounds off and use "streets".
            AppSettings(
                homeUi,
                p[KEY_PULSE] ?: true,
                p[KEY_HAPTIC] ?: true,
                p[KEY_SOUND] ?: false,
                p[KEY_CENTER] ?: true,
                p[KEY_MAP] ?: "streets"
            )
        }

    // The layout is stored by enum name, so renaming a HomeTaxiUi constant sends older stored
    // values to the SIGN fallback.
    suspend fun setHomeUi(context: Context, v: HomeTaxiUi)      = context.dataStore.edit { it[KEY_HOME_UI] = v.name }
    suspend fun setPulse(context: Context, v: Boolean)          = context.dataStore.edit { it[KEY_PULSE] = v }
    suspend fun setHaptics(context: Context, v: Boolean)        = context.dataStore.edit { it[KEY_HAPTIC] = v }
    suspend fun setSounds(context: Context, v: Boolean)         = context.dataStore.edit { it[KEY_SOUND] = v }
    suspend fun setAutoCenter(context: Context, v: Boolean)     = context.dataStore.edit { it[KEY_CENTER] = v }
    // The style string is stored as given and read back unchanged.
    suspend fun setMapStyle(context: Context, v: String)        = context.dataStore.edit { it[KEY_MAP] = v }
}
