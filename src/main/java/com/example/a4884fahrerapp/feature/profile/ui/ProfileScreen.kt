/*
 * Edits a local copy of the cached driver profile. profileFlow seeds form, each of the six fields
 * replaces one property through copy, and the save button sends the whole form through
 * updateProfileRemote. The startup fetch and the save both report into a single message line, so
 * the latest outcome overwrites the previous one.
 */
package com.example.a4884fahrerapp.feature.profile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.a4884fahrerapp.data.DriverProfile
import com.example.a4884fahrerapp.data.ProfileRepository
import com.example.a4884fahrerapp.data.TokenStore
import kotlinx.coroutines.launch

/** Shows the cached profile, refreshes it once from the server and saves edits to both. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onBackToMenu: () -> Unit
) {
    val context = LocalContext.current
    // TokenStore and ProfileRepository are created here and kept only for this composition. A new
    // screen instance builds new ones.
    val tokenStore = remember { TokenStore(context) }
    val profileRepo = remember { ProfileRepository(tokenStore) }
    val scope = rememberCoroutineScope()
    // Until the store emits its first value, the form shows DriverProfile()'s default values.
    val cached by tokenStore.profileFlow.collectAsState(initial = DriverProfile())
    // The form starts again from the cache whenever the cached profile changes.
    var form by remember(cached) { mutableStateOf(cached) }
    var message by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the fetch runs once each time the screen enters composition, not on
    // recomposition. If the fetch changes the cache, remember(cached) rebuilds form, which
    // discards edits typed before it completed. A successful fetch leaves message untouched.
    LaunchedEffect(Unit) {
        profileRepo.fetchAndCacheProfile()
            .onFailure { message = it.message ?: "Profil konnte nicht geladen werden" }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profil") },
                navigationIcon = {
                    IconButton(onClick = onBackToMenu) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each field copies form with one property changed. Because ProfileField shows null as
            // empty text, a field that has been edited holds a string from then on, empty if
            // cleared, never null.
            ProfileField("Name", form.name) { form = form.copy(name = it) }
            ProfileField("Straße", form.street) { form = form.copy(street = it) }
            ProfileField("PLZ", form.postalCode) { form = form.copy(postalCode = it) }
            ProfileField("Ort", form.city) { form = form.copy(city = it) }
            ProfileField("E-Mail", form.email) { form = form.copy(email = it) }
            ProfileField("Telefon", form.phone) { form = form.copy(phone = it) }
            // Each tap launches a separate save in the composition-bound scope. That scope is
            // cancelled when the screen leaves composition.
            Button(
                onClick = {
                    scope.launch {
                        // updateProfileRemote returns a Result. On failure, its exception message
                        // becomes the message, or a fixed text when that message is null.
                        profileRepo.updateProfileRemote(form)
                            .onSuccess { message = "Profil gespeichert" }
                            .onFailure { message = it.message ?: "Profil-Update fehlgeschlagen" }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Speichern") }
            // message stays null, and this line absent, until a load fails or a save ends.
            message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * A null value is shown as empty text, and onChange always receives a non-null string.
 */
@Composable
private fun ProfileField(label: String, value: String?, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value.orEmpty(),
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
