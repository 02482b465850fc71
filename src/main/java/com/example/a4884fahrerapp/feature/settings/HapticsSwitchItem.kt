/*
 * Shows the stored haptics flag as a switch row in a settings list, and saves the new value
 * through the repository whenever the switch is toggled.
 */
package com.example.a4884fahrerapp.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.a4884fahrerapp.data.Settings
import com.example.a4884fahrerapp.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.HapticsSwitchItem(
    scope: CoroutineScope,
    repository: SettingsRepository,
    settings: State<Settings>
) {
    val enabled = settings.value.hapticsEnabled
    SettingSwitchRow("Haptik aktivieren", enabled) {
        // The save is launched in the passed scope, so the row keeps showing settings.value until
        // that state itself changes.
        scope.launch { repository.setHapticsEnabled(it) }
    }
}
