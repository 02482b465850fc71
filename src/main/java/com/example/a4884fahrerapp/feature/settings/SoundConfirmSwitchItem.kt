/*
 * Shows the stored sound-confirmation flag as a switch row in a settings list, and saves the new
 * value through the repository whenever the switch is toggled.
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
fun LazyItemScope.SoundConfirmSwitchItem(
    scope: CoroutineScope,
    repository: SettingsRepository,
    settings: State<Settings>
) {
    // The switch shows settings.value rather than the tapped value, so the displayed state follows
    // the stored setting.
    val enabled = settings.value.soundConfirmEnabled
    SettingSwitchRow("Bestätigungs-Sound", enabled) {
        scope.launch { repository.setSoundConfirmEnabled(it) }
    }
}
