/*
 * Supplies the driver app with fixed sample orders, split into scheduled, assigned and open lists,
 * each returned by a suspending call after a short artificial delay. Every call builds a fresh
 * list of OrderUi values, and their timestamps are computed from the system clock at that moment,
 * so the times stay at the same distance from the present. No state is kept between calls. The
 * lookup by id joins the three lists in the order scheduled, assigned, open and returns the first
 * match, or null. Because of this, one lookup runs all three loaders, waiting about 540 ms in
 * total.
 */
package com.example.a4884fahrerapp.data

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AirplanemodeActive
import androidx.compose.material.icons.outlined.LocalTaxi
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Star

import com.example.a4884fahrerapp.feature.orders.OrderUi

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay

/**
 * A singleton with no fields: only the clock and the hardcoded data shape its results, so repeated
 * calls return equal content apart from the timestamps.
 */
object OrdersRepository {
    /**
     * Wall-clock milliseconds since the epoch. Because each loader reads it anew, an entry set to
     * start 45 minutes from now is still 45 minutes away on every later call.
     */
    private fun now() = System.currentTimeMillis()

    // Vorbestellte (Termine)
    suspend fun getScheduled(): List<OrderUi> {
        // Suspends the coroutine for 200 ms without blocking a thread. Callers must therefore
        // invoke this from a coroutine or another suspend function.
        delay(200)
        // Read once so both entries share one base instant. This is the current moment, not
        // midnight. For example, with today = 1_000_000, vb1001 gets 1_000_000 + 2_700_000 =
        // 3_700_000 and vb1002 gets 1_000_000 + 7_200_000 = 8_200_000.
        val today = now()
        // The pickupTime labels are fixed text and are not derived from scheduledAt, so the two
        // can show different times. Only vb1001 passes paid, and only vb1002 passes executed;
        // every other omitted field takes whatever OrderUi declares.
        return listOf(
            OrderUi(
                id = "vb1001",
                pickupTime = "09:30 – 26.10.",
                pickupAddress = "Karl-Heine-Str. 23",
                destination = "Flughafen Leipzig/Halle",
                icons = listOf(Icons.Outlined.AirplanemodeActive),
                scheduledAt = today + TimeUnit.MINUTES.toMillis(45),
                lastPickupLon = 12.330,
                lastPickupLat = 51.333,
                pickupLon = 12.221,
                pickupLat = 51.424,
                pickupClient = "Herr Müller",
                pickupStreet = "Karl-Heine-Str. 23",
                pickupPostal = "04229",
                pickupCity = "Leipzig",
                pickupContact = "Müller (Empfang)",
                pickupPhone = "+49 341 555123",
                pickupNote = "Bitte am Seiteneingang klingeln.",

                destClient = "Flughafen Leipzig/Halle",
                destStreet = "Terminalring 11",
                destPostal = "04435",
                destCity = "Schkeuditz",
                destContact = "Abflug Terminal B",
                destPhone = "+49 341 2241155",
                destNote = "Kurzhaltezone, Ticket ziehen.",

                zone = "04229",
                executed = false,
                paid = true
            ),
            OrderUi(
                id = "vb1002",
                pickupTime = "11:15 – 26.10.",
                pickupAddress = "Universitätsklinikum Leipzig",
                destination = "Reudnitz, Oststr. 18",
                icons = listOf(Icons.Outlined.MedicalServices, Icons.Outlined.Person),
                scheduledAt = today + TimeUnit.HOURS.toMillis(2),
                lastPickupLon = 12.379,
                lastPickupLat = 51.338,
                pickupLon = 12.401,
                pickupLat = 51.330,
                pickupClient = "Universitätsklinikum Leipzig",
                pickupStreet = "Liebigstr. 20",
                pickupPostal = "04103",
                pickupCity = "Leipzig",
                pickupContact = "Station 3B",
                pickupPhone = "+49 341 9720",
                pickupNote = "Patient im Rollstuhl, Rampe nötig.",

                destClient = "Familie Schneider",
                destStreet = "Oststr. 18",
                destPostal = "04317",
                destCity = "Leipzig",
                destContact = "Frau Schneider",
                destPhone = "+49 176 1112233",
                destNote = "Hinterhof, Klingel rechts.",

                zone = "04317",
                executed = true
            )
        )
    }

    // Zugewiesene (meine)
    suspend fun getAssigned(): List<OrderUi> {
        // Waits 180 ms, shorter than the scheduled loader, so the lists can finish at different
        // times when loaded in parallel.
        delay(180)
        // A single entry with startedAt and no scheduledAt. It marks a trip that began 7 minutes,
        // or 420_000 ms, before the call, and the labels say it is due now.
        return listOf(
            OrderUi(
                id = "zu2001",
                pickupTime = "JETZT",
                pickupAddress = "Markt 1",
                destination = "Leutzsch, Rückmarsdorfer Str. 9",
                icons = listOf(Icons.Outlined.LocalTaxi),
                startedAt = now() - TimeUnit.MINUTES.toMillis(7),
                lastPickupLon = 12.374,
                lastPickupLat = 51.339,
                pickupLon = 12.303,
                pickupLat = 51.350,
                pickupClient = "Hotel am Markt",
                pickupStreet = "Markt 1",
                pickupPostal = "04109",
                pickupCity = "Leipzig",
                pickupContact = "Rezeption",
                pickupPhone = "+49 341 888000",
                pickupNote = "Gepäckhilfe gewünscht.",

                destClient = "Rückmarsdorfer Str. 9",
                destStreet = "Rückmarsdorfer Str. 9",
                destPostal = "04179",
                destCity = "Leipzig",
                destContact = "Herr Becker",
                destPhone = "+49 171 9876543",
                destNote = "Einfahrt schmal, besser am Straßenrand halten.",

                zone = "04109"
            )
        )
    }

    // Offene Aufträge
    suspend fun getOpen(): List<OrderUi> {
        // Waits 160 ms before building the list.
        delay(160)
        // One captured instant gives all three entries a consistent offset. For example, with t =
        // 10_000_000, of3001 started at 9_160_000, of3002 is due at 10_720_000 and of3003 is due
        // at 10_360_000.
        val t = now()
        // The entries are not sorted by time: of3003, due in 6 minutes, comes after of3002, due in
        // 12. of3001 sets zone to null explicitly, and of3003 passes no icons and sets executed to
        // true. Contact and phone fields are left out for some entries, so those fields take
        // OrderUi's own values.
        return listOf(
            OrderUi(
                id = "of3001",
                pickupTime = "sofort",
                pickupAddress = "Zentralstr. 8",
                destination = "Hbf / Westhalle",
                icons = listOf(Icons.Outlined.Star),
                startedAt = t - TimeUnit.MINUTES.toMillis(14),
                lastPickupLon = 12.371,
                lastPickupLat = 51.340,
                pickupLon = 12.381,
                pickupLat = 51.345,
                pickupClient = "Frau König",
                pickupStreet = "Zentralstr. 8",
                pickupPostal = "04109",
                pickupCity = "Leipzig",
                pickupPhone = "+49 160 2223344",

                destClient = "Hauptbahnhof Westhalle",
                destStreet = "Willy-Brandt-Platz 5",
                destPostal = "04109",
                destCity = "Leipzig",
                destNote = "Treffpunkt: Eingang Westhalle.",

                zone = null
            ),
            OrderUi(
                id = "of3002",
                pickupTime = "in 12 min",
                pickupAddress = "Schillerstr. 5",
                destination = "HTWK / Wächterstr. 13",
                icons = listOf(Icons.Outlined.School),
                scheduledAt = t + TimeUnit.MINUTES.toMillis(12),
                lastPickupLon = 12.374,
                lastPickupLat = 51.337,
                pickupLon = 12.373,
                pickupLat = 51.320,
                pickupClient = "Schillerstr. 5",
                pickupStreet = "Schillerstr. 5",
                pickupPostal = "04109",
                pickupCity = "Leipzig",

                destClient = "HTWK Leipzig",
                destStreet = "Wächterstr. 13",
                destPostal = "04107",
                destCity = "Leipzig",
                destContact = "Haupteingang",
                destNote = "Kurzzeitparkplatz vor Gebäude P."
            ),
            OrderUi(
                id = "of3003",
                pickupTime = "in 6 min",
                pickupAddress = "Industriestr. 77",
                destination = "Gohlis, Menckestr. 24",
                scheduledAt = t + TimeUnit.MINUTES.toMillis(6),
                lastPickupLon = 12.332,
                lastPickupLat = 51.341,
                pickupLon = 12.366,
                pickupLat = 51.362,
                pickupClient = "Firma TechnoFlex",
                pickupStreet = "Industriestr. 77",
                pickupPostal = "04229",
                pickupCity = "Leipzig",
                pickupContact = "Warenausgang",
                pickupPhone = "+49 341 5557788",
                pickupNote = "Palette (120×80), bitte Rampe.",

                destClient = "Herr Wagner",
                destStreet = "Menckestr. 24",
                destPostal = "04155",
                destCity = "Leipzig",
                destPhone = "+49 176 2229911",
                destNote = "5. OG, Fahrstuhl vorhanden.",

                executed = true
            )
        )
    }

    // Auftrag nach ID finden
    suspend fun getById(id: String): OrderUi? =
        (getScheduled() + getAssigned() + getOpen()).firstOrNull { it.id == id }
}
