/*
 * Renders the driver's home screen: a full-screen map, a destination search field with a
 * suggestion list, a recenter button, and a bottom row that switches the driver between free and
 * busy or opens the menu. Search text, suggestions, route, destination and the loading flag come
 * from HomeViewModel flows. A TripViewModel starts and ends trips from the status button, using
 * driver and vehicle IDs read from two stores on first composition and again on every resume.
 * Message events from both view models and the button's own messages all go through one
 * SnackbarHostState. The first camera is read once from the previous back stack entry, and
 * location permission is requested on entry if it is missing.
 */
package com.example.a4884fahrerapp.feature.home

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import com.example.a4884fahrerapp.data.SelectedVehicleStore
import com.example.a4884fahrerapp.data.Settings
import com.example.a4884fahrerapp.data.SettingsRepository
import com.example.a4884fahrerapp.data.TokenStore
import com.example.a4884fahrerapp.data.network.AddressPayload
import com.example.a4884fahrerapp.feature.home.map.MapPresets
import com.example.a4884fahrerapp.feature.home.map.MapboxMapView
import com.example.a4884fahrerapp.feature.trip.provideTripViewModel
import com.example.a4884fahrerapp.feature.trip.TripViewModel
import com.example.a4884fahrerapp.nav.Routes
import com.example.a4884fahrerapp.ui.PulsingStatusFrame
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import kotlinx.coroutines.launch

/**
 * location is the device position supplied by the caller and may be null; it is passed to
 * selectSuggestion and becomes the pickup address when a trip is confirmed.
 */
@Composable
fun HomeScreen(
    navController: NavController,
    vm: HomeViewModel,
    location: Point?,
) {
    val context = LocalContext.current
    // The application context, not the Activity, is handed to the trip view model and to both
    // stores created below.
    val appCtx = context.applicationContext
    // Coroutines launched in this scope (resume reloads, suggestion selection, status button) are
    // cancelled when HomeScreen leaves composition.
    val scope = rememberCoroutineScope()

    // Trip ViewModel
    val tripVm = remember { provideTripViewModel(appCtx) }
    // remember keeps these instances across recompositions only; when the screen leaves
    // composition and comes back, new instances are created.
    val tokenStore = remember { TokenStore(appCtx) }
    val selectedVehicleStore = remember { SelectedVehicleStore(appCtx) }
    // Fahrer-ID & Fahrzeug-ID aus TokenStore bzw. SelectedVehicleStore
    var fahrerId by remember { mutableStateOf<Int?>(null) }
    var fahrzeugId by remember { mutableStateOf<Int?>(null) }
    // Runs once per entry into composition; until it finishes both IDs are null, and a tap on the
    // status button in that window sends null IDs.
    LaunchedEffect(Unit) {
        fahrerId = tokenStore.getFahrerIdOrNull()
        fahrzeugId = selectedVehicleStore.getSelectedVehicleIdOrNull()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // IDs bei jedem ON_RESUME neu laden
    DisposableEffect(lifecycleOwner) {
        // Adding an observer to a lifecycle that is already resumed still delivers ON_RESUME, so
        // on first start the IDs are read here as well as in the effect above.
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch {
                    fahrerId = tokenStore.getFahrerIdOrNull()
                    fahrzeugId = selectedVehicleStore.getSelectedVehicleIdOrNull()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when lifecycleOwner changes, stops resume events
        // from launching into the scope of a screen that is gone.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    var hasLocation by remember {
        // Seeded by a synchronous check, so a driver who already granted fine location sees no
        // prompt and the map gets permission at once.
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }
    // The callback stores the answer; a denial leaves hasLocation false, which the map receives as
    // hasLocationPermission.
    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted -> hasLocation = granted }
    // Launches the system prompt only when permission is missing; after a denial it is asked again
    // the next time the screen enters composition.
    LaunchedEffect(Unit) {
        if (!hasLocation) permLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    // Both values are used only by the map below.
    val routePolyline6 by vm.routePolyline6.collectAsState()
    val destination by vm.destination.collectAsState()

    // ui supplies the query text and the suggestion list; loading switches the overlay at the end
    // of the Box.
    val ui by vm.state.collectAsState()
    val loading by vm.loading.collectAsState()

    // Settings (Pulsierender Statusrahmen)
    val settingsRepo = remember { SettingsRepository(context) }
    // Settings() is shown until the repository emits, so pulsingFrame starts at its default value.
    val settings by settingsRepo.settings.collectAsState(initial = Settings())

    val snackbarHostState = remember { SnackbarHostState() }

    // Snackbars von HomeVM anzeigen
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is gone, so later messages wait their turn
        // instead of replacing it; events of any other type are dropped.
        vm.events.collect { ev ->
            if (ev is HomeViewModel.UiEvent.Message) snackbarHostState.showSnackbar(ev.text)
        }
    }
    // Snackbars von TripVM anzeigen
    LaunchedEffect(Unit) {
        // Shares the same host as the HomeViewModel collector; SnackbarHostState shows one
        // snackbar at a time, so messages from both sources queue behind each other.
        tripVm.events.collect { ev ->
            if (ev is TripViewModel.UiEvent.Snackbar) snackbarHostState.showSnackbar(ev.msg)
        }
    }

    // Null when HomeScreen has no previous entry, which leads to the preset camera below.
    val prev = navController.previousBackStackEntry?.savedStateHandle
    // Kamera nur beim Erstaufruf lesen
    val initCamera = remember {
        val lon = prev?.get<Double>("init_lon")
        val lat = prev?.get<Double>("init_lat")
        val zoom = prev?.get<Double>("init_zoom")
        // All three keys must be present: lon 10.0, lat 50.0, zoom 12.0 gives a camera centred
        // there at zoom 12, while a missing zoom alone discards all three and uses
        // MapPresets.LEIPZIG_CAMERA.
        if (lon != null && lat != null && zoom != null) {
            CameraOptions.Builder()
                .center(Point.fromLngLat(lon, lat))
                .zoom(zoom)
                .build()
        } else MapPresets.LEIPZIG_CAMERA
    }

    // Fahrerstatus
    var driverStatus by remember { mutableStateOf(DriverStatus.FREE) }
    // The status button is disabled while the status is INCOMING or EN_ROUTE.
    val isSystemLocked = driverStatus == DriverStatus.INCOMING || driverStatus == DriverStatus.EN_ROUTE
    // Any status other than FREE takes the busy branch, label and colours of the status button.
    val isFree = driverStatus == DriverStatus.FREE

    // Recenter
    var showRecenter by remember { mutableStateOf(false) }
    // The map hands in its recenter function through onRecenterReady. Until then it is null and
    // the button does nothing.
    var recenterFn by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Lokale Helfer für die Fahrtbestätigung
    fun currentPickup(): AddressPayload? = location?.let { AddressPayload(lat = it.latitude(), lon = it.longitude()) }
    fun currentDest(): AddressPayload? = null

    // Children are drawn in order, so the map is at the bottom and the loading overlay, placed
    // last, sits above everything else.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

        // === Karte ===
        MapboxMapView(
            routePolyline6 = routePolyline6,
            destination = destination,
            hasLocationPermission = hasLocation,
            initialCamera = initCamera,
            onRecenterVisible = { showRecenter = it },
            onRecenterReady = { fn -> recenterFn = fn },
        )

        // === Oben Search + Dropdown ===
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each keystroke goes to updateQuery; the field shows ui.query, so the text only
            // changes once the view model writes it back to state.
            OutlinedTextField(
                value = ui.query,
                onValueChange = vm::updateQuery,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Ziel suchen") },
                leadingIcon = {
                    Icon(Icons.Filled.Search, contentDescription = null)
                },
                singleLine = true,
                shape = RoundedCornerShape(28.dp) // komplett abgerundet
            )

            // The card appears only while the view model holds suggestions; hiding it after a
            // selection depends on the view model emptying that list.
            if (ui.suggestions.isNotEmpty()) {
                ElevatedCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    shape = RoundedCornerShape(24.dp)
                ) {
                    // With more suggestions than fit in 280dp the list scrolls inside the card
                    // rather than growing down over the map.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 280.dp)
                            .padding(vertical = 4.dp)
                    ) {
                        items(ui.suggestions) { suggestion ->
                            ListItem(
                                headlineContent = { Text(suggestion.label) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The location at the moment of the tap is passed along;
                                        // the call runs in the screen scope and is cancelled if
                                        // the screen is left.
                                        scope.launch { vm.selectSuggestion(suggestion, location) }
                                    }
                            )
                        }
                    }
                }
            }
        }

        // LINKER Recenter-Button – mittig, etwas über den unteren Buttons
        if (showRecenter) {
            // With CenterStart alignment, 96dp of bottom padding moves the button's centre 48dp
            // above the vertical middle of the screen.
            FilledTonalIconButton(
                onClick = { recenterFn?.invoke() },
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 12.dp, bottom = 96.dp)
            ) { Icon(Icons.Filled.LocationOn, contentDescription = null) }
        }

        // === Unten: Frei/Besetzt (4) & Menü (1) in EINER Reihe ===
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
            , horizontalArrangement = Arrangement.spacedBy(12.dp)
            , verticalAlignment = Alignment.CenterVertically
        ) {

            // The click lambda captures isFree from the last composition; because changing
            // driverStatus recomposes the button, the next tap sees the new value.
            Button(
                onClick = {
                    scope.launch {
                        if (isFree) {
                            // FREI -> BESETZT
                            val fid = fahrerId
                            val fzid = fahrzeugId
                            // takeIf turns zero or negative IDs into null, e.g. fahrerId 0 gives
                            // fid = null while 17 stays 17; the pickup comes from the current
                            // location and is null when no position is known.
                            val req = TripViewModel.ConfirmReq(
                                fid = fid?.takeIf { it > 0 },
                                fzId = fzid?.takeIf { it > 0 },
                                fahrgastName = null, // optional
                                ab = currentPickup(),     // aktuelle Position als Pickup
                                nach = currentDest()
                            )
                            // No result from confirm is read here; the status switches to BUSY as
                            // soon as the call returns, and any feedback from the trip view model
                            // arrives through its Snackbar events.
                            tripVm.confirm(req)
                            // Set before showSnackbar, which suspends until the snackbar is
                            // dismissed or times out, so a second tap meanwhile sees BESETZT.
                            driverStatus = DriverStatus.BUSY
                            snackbarHostState.showSnackbar("Fahrt bestätigt – Fahrer ist BESETZT")
                        } else {
                            // BESETZT -> FREI: die Fahrt beenden
                            tripVm.finish(currentDest())
                            // The status falls back to FREE before this snackbar, for the same
                            // reason as above.
                            driverStatus = DriverStatus.FREE
                            snackbarHostState.showSnackbar("Besetzt-Sheet öffnen")
                        }
                    }
                },
                modifier = Modifier
                    .weight(4f)
                    .height(60.dp),
                enabled = !isSystemLocked,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isFree) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.errorContainer,
                    contentColor   = if (isFree) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onErrorContainer
                ),
                shape = RoundedCornerShape(28.dp)
            ) { Text(if (isFree) "Frei" else "Besetzt") }

            // Weights 4 and 1 split the width left after padding and spacing: a 360dp row, minus
            // 24dp padding and 12dp spacing, leaves 324dp, so the status button gets 259.2dp and
            // the menu button 64.8dp.
            Button(
                onClick = { navController.navigate(Routes.Menu.route) },
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor   = MaterialTheme.colorScheme.onPrimaryContainer
                ),
                shape = RoundedCornerShape(28.dp)
            ) {
                // Icon + Schrift
                Icon(Icons.Filled.Menu, contentDescription = null)
                // Button content is laid out as a row, so the icon and the label sit side by side.
                Text("Menü")
            }

        }

        // === Pulsierender Statusrahmen (steuert sich selbst über driverStatus) ===
        if (settings.pulsingFrame) {
            // matchParentSize gives the frame the Box's size without affecting how the Box is
            // measured; it is drawn over the map and the controls because it comes after them.
            PulsingStatusFrame(
                status = driverStatus,
                modifier = Modifier.matchParentSize()
            )
        }

        // Snackbars zentriert darüber
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp)
        )

        // === Loading Overlay ===
        if (loading) {
            // The overlay darkens from 10% scrim alpha at the top to 30% at the bottom, with the
            // spinner centred, whenever the view model reports loading.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0.0f to MaterialTheme.colorScheme.scrim.copy(alpha = 0.1f),
                            1.0f to MaterialTheme.colorScheme.scrim.copy(alpha = 0.3f)
                        )
                    ),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator(color = MaterialTheme.colorScheme.primary) }
        }
    }
}
