/*
 * Shows a destination search dialog. Each edit of the text field stores the new text and replaces
 * the suggestion list with whatever GeocodingRepository.autocomplete returns for it. The list
 * appears below the field, and tapping an entry hands that Suggestion to the caller. Closing the
 * dialog is left entirely to onDismiss.
 */
package com.example.a4884fahrerapp.feature.home

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.a4884fahrerapp.nav.GeocodingRepository
import com.example.a4884fahrerapp.nav.Suggestion

/**
 * Selecting a suggestion does not close the dialog by itself, so the caller must dismiss it in
 * onSuggestionSelected if that is wanted.
 */
@Composable
fun DestinationDialog(
    context: Context,
    onDismiss: () -> Unit,
    onSuggestionSelected: (Suggestion) -> Unit
) {
    // Repository holen
    val repo = remember { GeocodingRepository(context) }

    // Both states survive recomposition but are lost when the dialog leaves composition, so
    // reopening it starts with an empty field and list.
    var query by remember { mutableStateOf("") }
    // Starts empty, so no rows show until the first keystroke.
    var results by remember { mutableStateOf(listOf<Suggestion>()) }

    // A tap outside the dialog and the "Schließen" button both end in onDismiss, so there is no
    // separate confirm path.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Schließen") }
        },
        title = { Text("Ziel eingeben") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The autocomplete result is assigned directly inside the callback, so the list
                // always belongs to the latest text, including cleared text.
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        // Autocomplete aufrufen
                        results = repo.autocomplete(it)
                    },
                    label = { Text("Adresse oder Ort") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(12.dp))

                // heightIn caps the list at 240dp, so long result lists scroll instead of
                // stretching the dialog.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 240.dp)
                ) {
                    // No key is given, so rows are identified by their position in results.
                    items(results) { s ->
                        Text(
                            text = s.label,
                            modifier = Modifier
                                .padding(vertical = 8.dp)
                                .fillMaxWidth()
                                .clickable {
                                    // The tapped suggestion is passed on unchanged, and query and
                                    // results stay as they are.
                                    onSuggestionSelected(s)
                                }
                        )
                    }
                }
            }
        }
    )
}
