/*
 * Shows one order by id. A remembered view model loads it, and the screen chooses between a
 * spinner, a not-found text and a list of map and address cards. A LaunchedEffect keyed on orderId
 * sets the loading flag around vm.load, while the order flow supplies the data, so the content
 * shown depends on both.
 */
package com.example.a4884fahrerapp.feature.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(rootNavController: NavController, orderId: String) {
    val ctx = LocalContext.current
    // remember keeps the view model only while this composable stays in the composition. Leaving
    // the screen drops it, so a return loads again.
    val vm = remember { OrderDetailViewModel() }
    val order by vm.order.collectAsState()
    // order is null both before the load and for an unknown id, so this flag tells them apart.
    var loading by remember { mutableStateOf(true) }
    // The flag is kept at screen level, so the dialog's open state outlives the map item when the
    // list scrolls it out of composition.
    val showMapDialog = remember { mutableStateOf(false) }

    // A new orderId sets loading again and reloads. join waits for the load job, so loading turns
    // false only after order holds its result.
    LaunchedEffect(orderId) {
        loading = true
        vm.load(orderId).join()
        loading = false
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Auftrag") },
                navigationIcon = {
                    IconButton(onClick = { rootNavController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                }
            )
        }
    ) { inner ->
        val o = order
        // The cases are tested in order: while loading is true the spinner shows, even if order
        // already holds a value.
        when {
            loading -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

            // This case is reached only once the load has finished and order is still null.
            o == null -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                Text("Auftrag nicht gefunden")
            }

            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // staticMapUrl needs the pickup point; without it the map card is left out.
                if (o.pickupLon != null && o.pickupLat != null) {
                    item {
                        // OrderDetailMapCard returns a content function over the item scope, which
                        // is called at once with this. The two address items below use the same
                        // pattern.
                        OrderDetailMapCard(
                            staticMapUrl(ctx, o.pickupLon, o.pickupLat, o.destLon, o.destLat),
                            showMapDialog,
                            ctx,
                            o
                        )(this)
                    }
                }
                // The pickup and destination cards are shown for every loaded order, even when the
                // map card is left out.
                item { OrderPickupAddress(o, ctx)(this) }
                item { OrderDestinationAddress(o, ctx)(this) }
            }
        }
    }
}
