package com.example.a4884fahrerapp.feature.orders

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shows only the fields that are not null; zip and city share one line. Tapping the phone number
 * calls onCall with it. highlight switches the card to the primary container colours.
 */
@Composable
fun AddressBlock(
    title: String,
    name: String?,
    street: String?,
    zip: String?,
    city: String?,
    contact: String?,
    phone: String?,
    notes: String?,
    highlight: Boolean,
    onCall: (String) -> Unit
) {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(
            containerColor = if (highlight) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surface,
            contentColor = if (highlight) MaterialTheme.colorScheme.onPrimaryContainer
            else MaterialTheme.colorScheme.onSurface
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            name?.let { Text(it, fontWeight = FontWeight.SemiBold) }
            street?.let { Text(it) }
            listOfNotNull(zip, city).joinToString(" ").takeIf { it.isNotEmpty() }?.let { Text(it) }
            contact?.let { Text("Kontakt: $it") }
            phone?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable { onCall(it) }
                )
            }
            notes?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Opens the dialer with the number filled in; it does not place the call. Outside an Activity the
 * intent needs its own task.
 */
fun dial(ctx: Context, number: String) {
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
    if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    ctx.startActivity(intent)
}
