/*
 * Shows an order's destination address as one lazy-list item, passing the order's destination
 * fields to AddressBlock under the title "Zieladresse".
 */
package com.example.a4884fahrerapp.feature.orders

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class OrderDestinationAddress(
    private val o: OrderUi,
    private val ctx: Context,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The call handler is remembered with ctx as its key, so recompositions reuse the same
        // lambda until the Context changes; each number it receives goes to dial(ctx, number).
        AddressBlock(
            title = "Zieladresse",
            name = o.destClient,
            street = o.destStreet,
            zip = o.destPostal,
            city = o.destCity,
            contact = o.destContact,
            phone = o.destPhone,
            notes = o.destNote,
            false,
            onCall = remember(ctx) { { number: String -> dial(ctx, number) } }
        )
    }
}
