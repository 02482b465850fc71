/*
 * Shows the vehicles loaded by a VehicleViewModel and lets the user pick one. The view model and
 * its repositories are built and remembered right here. On first composition it asks for a
 * refresh, and the collected state then decides between a spinner, a full-screen error, or the
 * list. Tapping a card runs a fixed sequence in one coroutine: store the id, call chooseVehicle,
 * invoke the callback, then navigate to Home. The top bar can log out, refresh again, or finish
 * all of the task's activities.
 */
package com.example.a4884fahrerapp.feature.vehicle

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.a4884fahrerapp.data.AuthRepository
import com.example.a4884fahrerapp.data.SelectedVehicleStore
import com.example.a4884fahrerapp.data.TokenStore
import com.example.a4884fahrerapp.data.VehicleRepository
import com.example.a4884fahrerapp.nav.Routes
import kotlinx.coroutines.launch

/**
 * Material3's CenterAlignedTopAppBar is an experimental API, so the opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehicleSelectScreen(
    navController: NavController,
    onVehicleChosen: () -> Unit = {}
) {
    val ctx = LocalContext.current
    // This is null when the context is not an Activity, and then the Beenden button does nothing.
    val activity = ctx as? Activity

    // Infrastruktur manuell erzeugen (kein Hilt im Screen)
    val tokenStore       = remember { TokenStore(ctx) }
    val vehicleRepo      = remember { VehicleRepository(tokenStore) }
    val authRepo         = remember { AuthRepository(tokenStore) }
    val vehicleStore     = remember { SelectedVehicleStore(ctx) }

    // Because it uses remember and not a ViewModel store, this instance lasts only while the
    // composable stays in composition and is rebuilt after activity recreation.
    val vm = remember {
        VehicleViewModel(
            vehicleRepo,
            authRepo,
            tokenStore
        )
    }

    // Each new emission from vm.state recomposes the screen with the fresh value.
    val uiState by vm.state.collectAsState()
    val scope = rememberCoroutineScope()

    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.refresh() }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Fahrzeug wählen") },
                navigationIcon = {
                    IconButton(onClick = {
                        scope.launch {
                            vm.logout()
                        }
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück")
                    }
                },
                actions = {
                    TextButton(onClick = { scope.launch { vm.refresh() } }) { Text("Aktualisieren") }
                    TextButton(onClick = { activity?.finishAffinity() }) { Text("Beenden") }
                }
            )
        }
    ) { inner ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order matters. With loading=true and three vehicles already loaded, the first
            // two branches fail and the list stays visible during a refresh.
            when {
                uiState.loading && uiState.vehicles.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))

                uiState.error != null && uiState.vehicles.isEmpty() ->
                    Text(
                        uiState.error ?: "Fehler",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.error
                    )

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    item {
                        // The count follows the list. When loading ends with no error and no
                        // vehicles, this shows "(0)" above an empty list.
                        Text(
                            text = "Verfügbare Fahrzeuge (${uiState.vehicles.size})",
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                    // Keying by id keeps card identity stable across refreshes, so ids must be
                    // unique: duplicate keys make LazyColumn throw.
                    items(uiState.vehicles, key = { it.id }) { v ->
                        VehicleCard(
                            v = v,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                    scope.launch {
                                        // The vehicle is stored locally before chooseVehicle runs
                                        // and before navigating. HOME is only reached after both
                                        // calls return.
                                        vehicleStore.setSelectedVehicleId(v.id)
                                        // If this call throws, the coroutine stops, so the
                                        // callback and navigation are skipped while the stored id
                                        // remains.
                                        vm.chooseVehicle(v.id)
                                        onVehicleChosen()
                                        // If Home is already on the back stack, everything above
                                        // it, including this screen, is popped. Otherwise Home is
                                        // pushed on top.
                                        navController.navigate(Routes.Home.route) {
                                            popUpTo(Routes.Home.route) { inclusive = false }
                                            // This stops a second Home entry from being created
                                            // when Home is already on top.
                                            launchSingleTop = true
                                        }
                                    }
                            }
                        )
                    }
                    // This case happens when a refresh fails after vehicles were loaded: the old
                    // list stays and the error appears beneath it.
                    if (uiState.error != null && uiState.vehicles.isNotEmpty()) {
                        item {
                            Spacer(Modifier.height(8.dp))
                            Text(uiState.error ?: "", color = MaterialTheme.colorScheme.error)
                        }
                    }
                    // Leaves room below the last item so it is not flush with the bottom edge.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}
