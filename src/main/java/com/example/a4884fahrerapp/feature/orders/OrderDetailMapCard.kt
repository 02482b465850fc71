package com.example.a4884fahrerapp.feature.orders

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Each instance is called with its lazy item's scope, as item { OrderDetailMapCard(…)(this) }.
 * showMapDialog is the caller's state object, passed through unchanged, so the dialog flag is
 * shared rather than recreated here.
 */
class OrderDetailMapCard(
    private val mapUrl: String,
    private val showMapDialog: MutableState<Boolean>,
    private val ctx: Context,
    private val o: OrderUi,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Colors come from the current MaterialTheme, not fixed values.
        ElevatedCard(
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.elevatedCardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurface
            )
        ) {
            OrderDetailMapCardContent(
                mapUrl = mapUrl,
                showMapDialog = showMapDialog,
                ctx = ctx,
                o = o
            )
        }
    }
}
