package com.example.a4884fahrerapp.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {

    /**
     * Emits a fresh Settings on every store change. Missing keys take defaults: all flags true
     * except soundOnConfirmEnabled, which is false.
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
            soundOnConfirmEnabled = p[Keys.SOUND_CONFIRM] ?: false
        )
    }

    /**
     * Returns the preferences snapshot after the edit is written.
     */
    suspend fun setUseTaxiSign(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.USE_TAXI_SIGN] = value }
    }

    suspend fun setPulsingFrame(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.PULSING_FRAME] = value }
    }

    suspend fun setCenterOnStart(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.CENTER_ON_START] = value }
    }

    suspend fun setMapStyle(style: MapStyle): Preferences {
        return context.dataStore.edit { it[Keys.MAP_STYLE] = style.name }
    }

    suspend fun setHapticsEnabled(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.HAPTICS] = value }
    }

    suspend fun setSoundConfirmEnabled(value: Boolean): Preferences {
        return context.dataStore.edit { it[Keys.SOUND_CONFIRM] = value }
    }

    /**
     * These key strings are what is persisted, so changing one drops the saved value for that
     * setting.
     */
    private object Keys {
        val USE_TAXI_SIGN = booleanPreferencesKey("use_taxi_sign")
        val PULSING_FRAME = booleanPreferencesKey("pulsing_frame")
        val CENTER_ON_START = booleanPreferencesKey("center_on_start")
        val MAP_STYLE = stringPreferencesKey("map_style")
        val HAPTICS = booleanPreferencesKey("haptics_enabled")
        val SOUND_CONFIRM = booleanPreferencesKey("sound_confirm_enabled")
    }
}
