/*
 * Shows an order's pickup address as one lazy-list item, passing the order's pickup fields to
 * AddressBlock under the title "Abholadresse".
 */
package com.example.a4884fahrerapp.feature.orders

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class OrderPickupAddress(
    private val o: OrderUi,
    private val ctx: Context,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The same block as the destination item, with pickup fields instead; the call handler is
        // remembered with ctx as its key, so recompositions keep one lambda until the Context
        // changes.
        AddressBlock(
            title = "Abholadresse",
            name = o.pickupClient,
            street = o.pickupStreet,
            zip = o.pickupPostal,
            city = o.pickupCity,
            contact = o.pickupContact,
            phone = o.pickupPhone,
            notes = o.pickupNote,
            false,
            onCall = remember(ctx) { { number: String -> dial(ctx, number) } }
        )
    }
}
