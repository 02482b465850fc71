/*
 * Renders a settings list whose switches show values read from a settings flow and send changes
 * back through a repository. SettingsScreen keeps one SettingsRepository across recompositions,
 * collects its settings flow into Compose state that starts from a default Settings(), and
 * launches each write in a coroutine scope tied to the composition. A switch's checked value comes
 * only from that state, so it flips once the flow emits the changed value, not on the click
 * itself. The row composables are stateless: they draw a label with a control and report user
 * input through callbacks.
 */
package com.example.a4884fahrerapp.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.a4884fahrerapp.data.MapStyle
import com.example.a4884fahrerapp.data.Settings
import com.example.a4884fahrerapp.data.SettingsRepository
import kotlinx.coroutines.launch

/**
 * Minimal-Settings: Navigationsoptionen und Kartenstil (speichert nur).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    // remember keeps the same repository instance across recompositions; without it, each
    // recomposition would construct a new SettingsRepository.
    val repo = remember { SettingsRepository(context) }
    // Until the flow's first emission the screen shows the default Settings() values, so the
    // controls can briefly show defaults before the stored values arrive.
    val settingsState = repo.settings.collectAsState(initial = Settings()) // non-suspending
    // The delegate reads the current value for the rows below, while the State object itself is
    // handed to helper items so they read it during their own recomposition.
    val settings by settingsState
    // The change callbacks are not coroutines, so repository setters are called inside launch;
    // coroutines in this scope are cancelled when SettingsScreen leaves the composition.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Einstellungen") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Sektion: Navigation
            item { SectionHeader(Icons.Outlined.Navigation, "Navigation") }
            item {
                Text(
                    "Ansagen und Verhalten während der Fahrt",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            item { HorizontalDivider() }

            item {
                // The click only launches the write; the switch keeps showing
                // settings.voiceEnabled until the collected state changes.
                SettingSwitchRow(
                    label = "Sprachansagen",
                    checked = settings.voiceEnabled,
                    onCheckedChange = { v -> scope.launch { repo.setVoiceEnabled(v) } }
                )
            }
            item {
                SettingSwitchRow(
                    label = "Bildschirm eingeschaltet lassen",
                    checked = settings.keepScreenOn,
                    onCheckedChange = { v -> scope.launch { repo.setKeepScreenOn(v) } }
                )
            }
            item {
                SettingSwitchRow(
                    label = "Automatischer Zoom",
                    checked = settings.autoZoom,
                    onCheckedChange = { v -> scope.launch { repo.setAutoZoom(v) } }
                )
            }
            item {
                SettingSwitchRow(
                    label = "Position folgen",
                    checked = settings.followLocation,
                    onCheckedChange = { v -> scope.launch { repo.setFollowLocation(v) } }
                )
            }
            // These items receive the scope, repository and State object rather than a plain
            // value, so they read and write the settings themselves.
            item { HapticsSwitchItem(scope, repo, settingsState) }
            item { SoundConfirmSwitchItem(scope, repo, settingsState) }

            // Sektion: Karte
            item { SectionHeader(Icons.Outlined.Palette, "Karte") }
            // The map style control uses the same scope, repository and State object as the
            // haptics and sound items.
            item { MapStyleItem(scope, repo, settingsState) }
            item {
                SettingSwitchRow(
                    label = "Verkehrslage anzeigen",
                    checked = settings.showTraffic,
                    onCheckedChange = { v -> scope.launch { repo.setShowTraffic(v) } }
                )
            }
        }
    }
}

/**
 * The icon has a null contentDescription, so accessibility services announce only the title text.
 */
@Composable
private fun SectionHeader(icon: ImageVector, title: String) {
    ListItem(
        headlineContent = { Text(title, style = MaterialTheme.typography.titleMedium) },
        leadingContent = { Icon(imageVector = icon, contentDescription = null) }
    )
}

/**
 * Holds no state of its own: the Switch shows exactly the checked value passed in and forwards
 * every toggle to onCheckedChange, so the caller must supply the updated value for the switch to
 * move.
 */
@Composable
internal fun SettingSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    ListItem(
        headlineContent = { Text(label) },
        trailingContent = {
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
    )
}

/**
 * Shows three chips for Streets, Dark and Satellite. A chip is selected only when value equals its
 * style, so a MapStyle other than these three leaves every chip unselected. Clicking the chip that
 * is already selected still calls onChange with the same style.
 */
@Composable
internal fun MapStyleRow(
    value: MapStyle,
    onChange: (MapStyle) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Kartenstil", style = MaterialTheme.typography.titleSmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            FilterChip(
                selected = value == MapStyle.Streets,
                onClick = { onChange(MapStyle.Streets) },
                label = { Text("Straßen") }
            )
            FilterChip(
                selected = value == MapStyle.Dark,
                onClick = { onChange(MapStyle.Dark) },
                label = { Text("Dunkel") }
            )
            FilterChip(
                selected = value == MapStyle.Satellite,
                onClick = { onChange(MapStyle.Satellite) },
                label = { Text("Satellit") }
            )
        }
    }
}
