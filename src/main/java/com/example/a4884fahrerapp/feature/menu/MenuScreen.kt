/*
 * Builds the driver's main menu. It shows a top bar with back and logout actions above a scrolling
 * list of cards, and each card is built from a MenuEntry holding a title, subtitle, icon, enabled
 * flag and click action. MenuScreen owns all state: it creates the token store and both
 * repositories once per composition, starts a single profile refresh, collects the stored driver
 * name for the first card's title and keeps the logout error message. MenuItemCard only renders
 * one entry and dims and locks it when the entry is disabled. Navigation goes through the given
 * NavController and the route constants in Routes.
 */
package com.example.a4884fahrerapp.feature.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Whatshot
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.a4884fahrerapp.data.AuthRepository
import com.example.a4884fahrerapp.data.ProfileRepository
import com.example.a4884fahrerapp.data.TokenStore
import com.example.a4884fahrerapp.nav.Routes
import kotlinx.coroutines.launch

/**
 * When onLogout is given, it fully replaces the built-in logout, so the caller handles both the
 * logout call and the navigation that follows. When it is null, the screen logs out through
 * AuthRepository itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MenuScreen(
    navController: NavController,
    onLogout: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // remember keeps one TokenStore across recompositions, and both repositories below are built
    // on this same instance.
    val tokenStore = remember { TokenStore(context) }
    val authRepo = remember { AuthRepository(tokenStore) }
    val profileRepo = remember { ProfileRepository(tokenStore) }
    // This scope is tied to the composable's lifetime, so a logout coroutine still running when
    // the screen leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    // Holds the last logout failure text, and null hides the error row in the list. Nothing here
    // clears it; a later successful logout navigates away instead.
    var message by remember { mutableStateOf<String?>(null) }
    // The value is null until the flow emits, so the first card starts with the fallback title.
    val driverName by tokenStore.driverNameFlow.collectAsState(initial = null)

    // On open: refresh profile once
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition and not on
        // recomposition. It is cancelled if the screen leaves before it finishes.
        profileRepo.fetchAndCacheProfile()
    }

    // Without an external logout handler, log out here and report failures below the list
    val doLogout: () -> Unit = onLogout ?: {
        scope.launch {
            // logout returns a success flag and an optional message. A null message falls back to
            // the fixed German text in the else branch.
            val (ok, msg) = authRepo.logout()
            if (ok) {
                navController.navigate(Routes.Login.route) {
                    // popUpTo(0) with inclusive removes every destination, so pressing Back on the
                    // login screen cannot return to the menu or earlier screens.
                    popUpTo(0) { inclusive = true }
                }
            } else message = msg ?: "Logout fehlgeschlagen"
        }
    }

    // A missing or blank name falls back to "Profil". A name of only spaces gives "Profil", while
    // any name with a visible character is shown unchanged.
    val title = driverName?.takeIf { it.isNotBlank() } ?: "Profil"

    // The list is rebuilt on every recomposition, so the first title follows driverName, and this
    // order is the display order. Entries with enabled = false carry empty click handlers and are
    // drawn locked by MenuItemCard.
    val entries = listOf(
        MenuEntry(
            title = title,
            subtitle = "Profil ansehen & bearbeiten",
            icon = Icons.Outlined.Person,
            enabled = true,
            onClick = { navController.navigate(Routes.Profile.route) }
        ),
        MenuEntry(
            title = "Aufträge",
            subtitle = "Aktuelle und geplante Fahrten",
            icon = Icons.Outlined.Assignment,
            enabled = true,
            onClick = { navController.navigate(Routes.Orders.route) }
        ),
        MenuEntry(
            title = "Heatmap",
            subtitle = "Hotspots, Nachfrage & Prognosen",
            icon = Icons.Outlined.Whatshot,
            enabled = false, // noch nicht implementiert
            onClick = {} // no-op
        ),
        MenuEntry(
            title = "Mitteilungen",
            subtitle = "Systeminfos und Dispatcher-Nachrichten",
            icon = Icons.Outlined.Notifications,
            enabled = false,
            onClick = {}
        ),
        MenuEntry(
            title = "Historie / Meine Schicht",
            subtitle = "Vergangene Aufträge & Kennzahlen",
            icon = Icons.Outlined.History,
            enabled = false,
            onClick = {}
        ),
        MenuEntry(
            title = "Einstellungen",
            subtitle = "App-Optionen und Darstellung",
            icon = Icons.Outlined.Settings,
            enabled = true,
            onClick = { navController.navigate(Routes.Settings.route) }
        )
    )

    // The back button pops one back-stack entry. The Logout action runs doLogout, which is either
    // the caller's handler or the local coroutine above.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Menü", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Outlined.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    TextButton(onClick = doLogout) { Text("Logout") }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { inner ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // One card per entry, keyed by position because no key function is passed.
            items(entries) { MenuItemCard(it) }

            // This item is added only while an error message exists, so it sits directly after the
            // last card.
            message?.let { msg ->
                item {
                    Text(
                        text = msg,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Hinweis unten (optional)
            item {
                // The spacer and note share one item, so these 8 dp add to the list's 10 dp item
                // spacing above the note.
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Einige Bereiche sind derzeit deaktiviert (grau) und wurden noch nicht implementiert.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun MenuItemCard(entry: MenuEntry) {
    // Applied to the title, subtitle, icon and chip label colours of disabled entries so they
    // appear greyed out.
    val disabledAlpha = 0.45f
    val colors = CardDefaults.elevatedCardColors(
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface
    )
    val elevation = CardDefaults.elevatedCardElevation(defaultElevation = 1.dp)

    val enabled = entry.enabled
    // Each colour uses the theme colour when enabled and the same colour at disabledAlpha
    // otherwise. The icon also switches from primary to onSurfaceVariant when disabled.
    val titleColor = if (enabled) MaterialTheme.colorScheme.onSurface
    else MaterialTheme.colorScheme.onSurface.copy(alpha = disabledAlpha)
    val subTitleColor = if (enabled) MaterialTheme.colorScheme.onSurfaceVariant
    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = disabledAlpha)
    val iconTint = if (enabled) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = disabledAlpha)

    // Both the card's enabled flag and the guard inside onClick prevent a disabled entry from
    // running its action.
    ElevatedCard(
        onClick = { if (enabled) entry.onClick() },
        modifier = Modifier.fillMaxWidth(),
        colors = colors,
        elevation = elevation,
        enabled = enabled
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, so contentDescription is null; the title text next to it
            // carries the meaning.
            Icon(imageVector = entry.icon, contentDescription = null, tint = iconTint)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all remaining width, which keeps the trailing
            // chevron or chip at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = entry.title,
                    color = titleColor,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                // The subtitle is optional, and a null one leaves only the title line.
                entry.subtitle?.let {
                    Text(
                        text = it,
                        color = subTitleColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Enabled entries end with a chevron. Disabled ones show a chip instead, and because
            // the chip itself is disabled its empty onClick never fires.
            if (enabled) {
                Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // "Bald" Badge für disabled items
                AssistChip(
                    onClick = {},
                    label = { Text("Bald") },
                    enabled = false,
                    colors = AssistChipDefaults.assistChipColors(
                        disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = disabledAlpha)
                    )
                )
            }
        }
    }
}
