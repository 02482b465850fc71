/*
 * Renders a tappable vehicle summary card for a VehicleItem. The card shows a brand logo on the
 * left, a centre column with a license-plate badge and a yellow concession badge above optional
 * chips for vehicle type and seat count, and a trailing arrow. VehicleCard picks the logo drawable
 * from the lowercased brand and hands the two badges to LicensePlate and ConcessionPlate, which
 * take plain strings and a fixed height. Only the card forwards taps to the caller's onClick; the
 * chips have empty click handlers.
 */
package com.example.a4884fahrerapp.feature.vehicle

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a4884fahrerapp.R
import com.example.a4884fahrerapp.data.network.VehicleItem

/**
 * The caller owns what a tap does; the passed modifier goes to the outer card only, not to the
 * inner row.
 */
@Composable
fun VehicleCard(
    v: VehicleItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Zero elevation plus surfaceVariant at 80% alpha gives a flat, slightly translucent card.
    ElevatedCard(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.80f)
        ),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 0.dp)
    ) {
        // Breite Zeile, Höhe = intrinsische Größe (Min der Kinder)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // ===== Logo links (fixe Breite) =====
            val logoRes = when (v.marke?.lowercase()) {
                "toyota" -> R.drawable.logo_toyota
                "vw", "volkswagen" -> R.drawable.logo_vw
                "mercedes", "mercedes-benz" -> R.drawable.logo_mercedes
                "opel" -> R.drawable.logo_opel
                "honda" -> R.drawable.logo_honda
                "lexus" -> R.drawable.logo_lexus

                else -> null
            }
            // Brand matching ignores case because of lowercase(), so "Toyota" and "TOYOTA" both
            // get the Toyota logo; an unlisted or null brand yields null and only a 4dp spacer.
            if (logoRes != null) {
                // fillMaxHeight works here because the row height is IntrinsicSize.Min; of the
                // 56dp width, 10dp is end padding, so the image itself gets 46dp.
                Image(
                    painter = painterResource(logoRes),
                    contentDescription = v.marke ?: "Logo",
                    modifier = Modifier
                        .width(56.dp)
                        .fillMaxHeight()
                        .padding(end = 10.dp)
                )
            } else {
                // falls kein Logo: nur ein kleiner Abstand
                Spacer(Modifier.width(4.dp))
            }

            // ===== Rechter Grid-Block =====
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(), // <- Kinder strecken sich auf IntrinsicSize.Min
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // ZEILE 1 – Kennzeichen + Konzession
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null plate shows the dash placeholder, while an empty but non-null string
                    // is passed through unchanged.
                    LicensePlate(v.kennzeichen ?: "— — —", height = 32.dp)
                    // orEmpty turns null into "" and ifBlank then swaps it for "—", so null, ""
                    // and "  " all show a single dash; this badge is 4dp taller than the license
                    // plate, and the row centres both vertically.
                    ConcessionPlate(v.konzession.orEmpty().ifBlank { "—" }, height = 36.dp)
                }

                // ZEILE 2 – Typ + Sitze
                Spacer(Modifier.height(8.dp))
                // If neither chip applies, this row is empty but the 8dp spacer above still takes
                // space.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The type chip appears only for a non-null, non-blank fahrzeugtyp.
                    v.fahrzeugtyp?.takeIf { it.isNotBlank() }?.let { t ->
                        AssistChip(
                            onClick = {},
                            label = { Text(t) },
                            colors = AssistChipDefaults.assistChipColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(0.6f)
                            )
                        )
                    }
                    // Any non-null seat value is shown, e.g. 4 becomes "4 Sitze"; there is no
                    // blank check here.
                    v.sitzplaetze?.let {
                        AssistChip(
                            onClick = {},
                            label = { Text("$it Sitze") },
                            colors = AssistChipDefaults.assistChipColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(0.6f)
                            )
                        )

                    }
                }
            }

            // The arrow is decorative (no content description) and sits outside the weighted
            // column, so it keeps its natural width at the right edge.
            Icon(
                imageVector = Icons.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
/**
 * The plate height comes from the caller, while the width grows with the text.
 */
@Composable
fun LicensePlate(
    text: String,
    modifier: Modifier = Modifier,
    height: Dp = 32.dp
) {
    // Light grey fill with a dark 1.2dp border and no elevation keeps the plate flat.
    Surface(
        modifier = modifier.height(height),
        shape = RoundedCornerShape(6.dp),
        color = Color(0xFFEDEDED),   // Basisfarbe: hellgrau
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.2.dp, Color(0xFF2C2C2C)) // dunkler Rand
    ) {
        // The blue strip uses fillMaxHeight and so spans the full plate height set on the Surface.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Blaue Euro-Zone links
            Box(
                modifier = Modifier
                    .width(18.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF2E5BFF))
            )
            // Text rechts
            Box(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The text is not limited to one line or ellipsized, so a long value widens the
                // plate.
                Text(
                    text = text,
                    color = Color(0xFF1B1B1B),
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Black,   // starke Schrift
                        letterSpacing = 1.sp
                    )
                )
            }
        }
    }
}

/**
 * The badge mirrors LicensePlate but uses a yellow fill, 8dp corners and a default height of 36dp.
 */
@Composable
fun ConcessionPlate(
    number: String,
    modifier: Modifier = Modifier,
    height: Dp = 36.dp
) {
    // The 2dp tonal and shadow elevation lift this badge above the flat license plate next to it.
    Surface(
        modifier = modifier.height(height),
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFFF1C40F),        // Gelb
        tonalElevation = 2.dp,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, Color(0xFF1B1B1B))
    ) {
        // With the default 36dp height, the 6dp vertical padding leaves 24dp for the centred
        // number.
        Box(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // The number string is drawn exactly as passed in; any placeholder has already been
            // chosen by the caller.
            Text(
                text = number,
                color = Color(0xFF121212),  // sehr dunkles Grau
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.Black,   // fette Zahl
                    letterSpacing = 1.sp             // minimaler Zeichenabstand
                )
            )
        }
    }
}
