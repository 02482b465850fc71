/*
 * Starts and finishes a trip through the remote API on the IO dispatcher, and turns each response
 * or thrown exception into a NetResult. startTrip saves the returned order number in tripStore.
 * finishTrip reads that number back and clears it only after the server confirms, so a finish
 * needs an earlier successful start.
 */
package com.example.a4884fahrerapp.data

import com.example.a4884fahrerapp.data.network.AddressPayload
import com.example.a4884fahrerapp.data.network.EinsteigerApi
import com.example.a4884fahrerapp.data.network.FinishRequest
import com.example.a4884fahrerapp.data.network.StartRequest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EinsteigerRepository(
    private val api: EinsteigerApi,
    private val tripStore: CurrentTripStore,
    private val tokenProvider: () -> String?
) {

    suspend fun startTrip(
        fahrerId: Int,
        fahrzeugId: Int,
        pickup: AddressPayload?
    ): NetResult<String> = withContext(Dispatchers.IO) {
        // Any thrown exception becomes an Err carrying its message, or "Netzwerkfehler" when the
        // message is null.
        runCatching {
            val res = api.start(
                StartRequest(
                    fahrer_id = fahrerId,
                    fahrzeug_id = fahrzeugId,
                    vermittlungsart = "app",
                    pickup = pickup,
                    client_ref = UUID.randomUUID().toString(),
                    session_token = tokenProvider()
                )
            )
            val nr = res.auftrag?.auftragsnummer
            // Both checks must pass: a response with ok set but a blank or missing number still
            // yields Err, and nothing is stored.
            if (res.ok && !nr.isNullOrBlank()) {
                tripStore.set(nr); NetResult.Ok(nr)
            } else NetResult.Err("Serverantwort ungültig")
        }.getOrElse { NetResult.Err(it.message ?: "Netzwerkfehler") }
    }

    suspend fun finishTrip(dest: AddressPayload?): NetResult<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val nr = tripStore.getNr() ?: return@withContext NetResult.Err("Keine laufende Fahrt")
            val res = api.finish(
                FinishRequest(
                    auftragsnummer = nr,
                    dest = dest,
                    session_token = tokenProvider()
                )
            )
            // On failure the stored number stays, so finishTrip can be called again for the same
            // trip.
            if (res.ok) { tripStore.clear(); NetResult.Ok(Unit) }
            else NetResult.Err("Finish fehlgeschlagen")
        }.getOrElse { NetResult.Err(it.message ?: "Netzwerkfehler") }
    }
}
