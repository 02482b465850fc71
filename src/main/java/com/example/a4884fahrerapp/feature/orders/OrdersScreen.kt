/*
 * Lists the driver's orders in three tabs and opens an order's detail screen on tap. The view
 * model exposes one flow per tab, and all three are collected at once. tab only picks which list
 * the LazyColumn shows, so switching tabs triggers no reload. OrderCard draws a single order with
 * its time, pickup, destination and icons, and its click navigates through the root NavController.
 */
package com.example.a4884fahrerapp.feature.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.a4884fahrerapp.nav.Routes

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersScreen(rootNavController: NavController) {
    // Held only by remember, like the other screens; the view model starts loading on creation.
    val vm = remember { OrdersViewModel() }
    // Collecting every flow, whatever the tab, means each list is current the moment its tab is
    // chosen.
    val scheduled by vm.scheduled.collectAsState()
    val assigned by vm.assigned.collectAsState()
    val open by vm.open.collectAsState()
    // Only remember holds the tab, so it starts at SCHEDULED each time the screen enters
    // composition again, for example on return from an order's detail.
    var tab by remember { mutableStateOf(OrdersTab.SCHEDULED) }

    // This when over the enum has no else branch. A new OrdersTab entry will not compile until it
    // is mapped here and in the tab labels below.
    val orders = when (tab) {
        OrdersTab.SCHEDULED -> scheduled
        OrdersTab.ASSIGNED -> assigned
        OrdersTab.OPEN -> open
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Aufträge") },
                navigationIcon = {
                    IconButton(onClick = { rootNavController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                }
            )
        }
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // Tab index is the enum ordinal, so the tabs follow OrdersTab's declaration order.
            TabRow(selectedTabIndex = tab.ordinal) {
                OrdersTab.entries.forEach { t ->
                    Tab(
                        selected = t == tab,
                        onClick = { tab = t },
                        text = {
                            Text(
                                when (t) {
                                    // The labels are fixed German texts, one per enum entry.
                                    OrdersTab.SCHEDULED -> "Vorbestellt"
                                    OrdersTab.ASSIGNED -> "Zugewiesen"
                                    OrdersTab.OPEN -> "Offen"
                                }
                            )
                        }
                    )
                }
            }
            // The LazyColumn fills the space below the TabRow and scrolls on its own, while the
            // tabs stay in place.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // key = id lets LazyColumn keep each card's state and position across list
                // updates. Ids must be unique within one list, because LazyColumn throws on
                // duplicate keys. On a click, the route for o.id is built and pushed on the root
                // NavController, the same controller the back arrow pops.
                items(orders, key = { it.id }) { o ->
                    OrderCard(o) { rootNavController.navigate(Routes.OrderDetail.build(o.id)) }
                }
            }
        }
    }
}

/**
 * The whole ElevatedCard is the click target, so onClick fires from anywhere on it.
 */
@Composable
private fun OrderCard(o: OrderUi, onClick: () -> Unit) {
    ElevatedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the texts all the width the icons leave, so the icons stay at the
            // right edge however long the addresses are.
            Column(modifier = Modifier.weight(1f)) {
                // pickupTime is shown exactly as given and is not formatted here.
                Text(
                    text = o.pickupTime,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                Text(o.pickupAddress)
                // The destination uses the dimmer onSurfaceVariant colour, set apart from the
                // pickup address above it.
                Text(o.destination, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The icons are decorative; the texts carry the order's meaning.
            o.icons.forEach {
                // One icon is drawn per entry in o.icons, in list order. An empty list leaves the
                // row with text only.
                Icon(it, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
