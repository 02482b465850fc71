/*
 * Shows the current map style in a selection row within a settings list, and saves whichever style
 * the user picks through the repository.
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
fun LazyItemScope.MapStyleItem(
    scope: CoroutineScope,
    repository: SettingsRepository,
    settings: State<Settings>
) {
    val current = settings.value.mapStyle
    // Each pick launches its own save in the given scope, and the row's selection is read only
    // from settings.
    MapStyleRow(current) { style ->
        scope.launch { repository.setMapStyle(style) }
    }
}
