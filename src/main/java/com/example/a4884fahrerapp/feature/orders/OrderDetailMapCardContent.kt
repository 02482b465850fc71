/*
 * Shows an order's static map as a tappable strip and, on demand, in a dialog. Both draw the one
 * bitmap held by produceState, so opening the dialog never fetches again. The caller owns
 * showMapDialog: the strip sets it and the dialog clears it.
 */
package com.example.a4884fahrerapp.feature.orders

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The map image is fetched on Dispatchers.IO once per mapUrl; until it arrives, or if the request
 * fails, the area stays empty. A tap sets showMapDialog, which shows the same image larger.
 */
@Composable
fun OrderDetailMapCardContent(
    mapUrl: String,
    showMapDialog: MutableState<Boolean>,
    ctx: Context,
    o: OrderUi,
) {
    // produceState reruns its block only when mapUrl changes, so recompositions with the same URL
    // keep the loaded bitmap. With a new URL, the old image stays until the new request finishes,
    // and a failure then sets it to null.
    val bitmap by produceState<Bitmap?>(null, mapUrl) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                // A fresh OkHttpClient is built for each load, so no bearer interceptor is
                // attached. use closes the response. A missing body or bytes that BitmapFactory
                // cannot decode give null, and runCatching turns network errors into null too.
                OkHttpClient().newCall(Request.Builder().url(mapUrl).build()).execute().use { r ->
                    r.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            }.getOrNull()
        }
    }

    // The 180 dp box is drawn and clickable even while bitmap is null, so the empty area can open
    // the dialog before the image arrives.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .semantics { contentDescription = "Karte" }
            .clickable { showMapDialog.value = true }
    ) {
        bitmap?.let {
            Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().height(180.dp), contentScale = ContentScale.Crop)
        }
    }

    if (showMapDialog.value) {
        // A back press or a tap outside the dialog sets the shared flag back to false, which
        // removes the dialog on the next recomposition.
        Dialog(onDismissRequest = { showMapDialog.value = false }) {
            // 1.6 is the 320x200 ratio staticMapUrl asks for by default.
            Surface(
                shape = MaterialTheme.shapes.large,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.6f)
                    .semantics { contentDescription = "Karte groß" }
            ) {
                // ContentScale.Fit shows the whole image inside the 1.6 box. The strip above uses
                // Crop instead, which fills the 180 dp height and cuts off the edges.
                bitmap?.let { Image(it.asImageBitmap(), null, contentScale = ContentScale.Fit) }
            }
        }
    }
}
