/*
 * Keeps the app settings in one Preferences DataStore named settings_store and exposes them as a
 * Flow of Settings objects. Each setter writes a single key through edit and suspends until that
 * edit finishes. Each write makes the settings flow emit again, so observers get the new values.
 * The map style is stored as a string, and every other setting is stored as a boolean.
 */
package com.example.a4884fahrerapp.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** DataStore für die App-Einstellungen */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings_store")

/**
 * All access goes through the Context.dataStore delegate above, so this repository keeps no state
 * of its own besides the Context.
 */
class SettingsRepository(private val context: Context) {

    /**
     * Emits a fresh Settings on every store change. Missing keys take defaults: all flags true
     * except soundConfirmEnabled, which is false.
     */
    val settings: Flow<Settings> = context.dataStore.data.map { p ->
        Settings(
            useTaxiSign = p[Keys.USE_TAXI_SIGN] ?: true,
            pulsingFrame = p[Keys.PULSING_FRAME] ?: true,
            centerOnStart = p[Keys.CENTER_ON_START] ?: true,
            mapStyle = when (p[Keys.MAP_STYLE]) {
                "Dark" -> MapStyle.Dark
                "Satellite" -> MapStyle.Satellite
                else -> MapStyle.Streets
            },
            hapticsEnabled = p[Keys.HAPTICS] ?: true,
            soundConfirmEnabled = p[Keys.SOUND_CONFIRM] ?: false,
            voiceEnabled = p[Keys.VOICE] ?: true,
            keepScreenOn = p[Keys.KEEP_SCREEN_ON] ?: true,
            autoZoom = p[Keys.AUTO_ZOOM] ?: true,
            followLocation = p[Keys.FOLLOW_LOCATION] ?: true,
            showTraffic = p[Keys.SHOW_TRAFFIC] ?: true
        )
    }

    // Every setter returns the Preferences snapshot taken after its edit, and keys it does not
    // touch keep their stored values.
    suspend fun setUseTaxiSign(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.USE_TAXI_SIGN] = value }
    }

    suspend fun setPulsingFrame(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.PULSING_FRAME] = value }
    }

    suspend fun setCenterOnStart(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.CENTER_ON_START] = value }
    }

    // Stores the enum name, which the settings mapping compares as an exact string. Satellite is
    // saved as "Satellite" and read back as Satellite. A missing key (null) or any unmatched text,
    // including "Streets", takes the else branch and becomes Streets. Renaming an enum constant
    // therefore makes values saved under the old name load as Streets.
    suspend fun setMapStyle(style: MapStyle): Preferences {
        return context.dataStore.edit { it[Keys.MAP_STYLE] = style.name }
    }

    suspend fun setHapticsEnabled(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.HAPTICS] = value }
    }

    suspend fun setSoundConfirmEnabled(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.SOUND_CONFIRM] = value }
    }

    suspend fun setVoiceEnabled(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.VOICE] = value }
    }

    suspend fun setKeepScreenOn(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.KEEP_SCREEN_ON] = value }
    }

    suspend fun setAutoZoom(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.AUTO_ZOOM] = value }
    }

    suspend fun setFollowLocation(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.FOLLOW_LOCATION] = value }
    }

    suspend fun setShowTraffic(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.SHOW_TRAFFIC] = value }
    }

    // These key strings identify the stored values. Changing one leaves the old value unread, and
    // the settings flow then falls back to that field's default.
    private object Keys {
        val USE_TAXI_SIGN = booleanPreferencesKey("use_taxi_sign")
        val PULSING_FRAME = booleanPreferencesKey("pulsing_frame")
        val CENTER_ON_START = booleanPreferencesKey("center_on_start")
        val MAP_STYLE = stringPreferencesKey("map_style")
        val HAPTICS = booleanPreferencesKey("haptics_enabled")
        val SOUND_CONFIRM = booleanPreferencesKey("sound_confirm_enabled")
        val VOICE = booleanPreferencesKey("voice_enabled")
        val KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        val AUTO_ZOOM = booleanPreferencesKey("auto_zoom")
        val FOLLOW_LOCATION = booleanPreferencesKey("follow_location")
        val SHOW_TRAFFIC = booleanPreferencesKey("show_traffic")
    }
}
