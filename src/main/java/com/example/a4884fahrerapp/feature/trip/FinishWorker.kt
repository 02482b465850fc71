/*
 * Finishes the current trip in the background when an earlier attempt failed. WorkManager runs
 * doWork, which builds its own token-backed API client and repository, turns the queued
 * destination JSON back into an AddressPayload and calls finishTrip. Ok maps to success and Err to
 * retry, so WorkManager repeats the call under the backoff set when the work was enqueued.
 */
package com.example.a4884fahrerapp.feature.trip

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.a4884fahrerapp.data.CurrentTripStore
import com.example.a4884fahrerapp.data.EinsteigerRepository
import com.example.a4884fahrerapp.data.NetResult
import com.example.a4884fahrerapp.data.TokenStore
import com.example.a4884fahrerapp.data.network.AddressPayload
import com.example.a4884fahrerapp.data.network.RetrofitProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * WorkManager's default factory creates workers through this (Context, WorkerParameters)
 * constructor, so dependencies cannot be passed in and are built inside doWork.
 */
class FinishWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object { const val KEY_DEST_JSON = "dest_json" }

    override suspend fun doWork(): Result {
        val ctx = applicationContext

        // Zugangs-Objekte aufbauen (gleiches Muster wie im ViewModel-Modul)
        val tokenStore = TokenStore(ctx)
        // runBlocking lets the suspending token read fit a plain lambda, but each call blocks the
        // thread that asks for the token.
        val tokenProvider = { runBlocking { tokenStore.getTokenOrNull() } }
        val api = RetrofitProvider.einsteigerApi(
            baseUrl = "https://api.fahrdienst.example/app-api/",
            tokenProvider = tokenProvider
        )
        val repo = EinsteigerRepository(api, CurrentTripStore(ctx), tokenProvider)
        // A missing key yields null, and finishTrip is then called without a destination.
        val dest = inputData.getString(KEY_DEST_JSON)?.let { parseDest(it) }
        return when (repo.finishTrip(dest)) {
            is NetResult.Ok  -> Result.success()
            is NetResult.Err -> Result.retry()
        }
    }

    /**
     * Absent keys come back as null, and toJson never writes blank strings, so blank text fields
     * also return as null.
     */
    private fun parseDest(json: String): AddressPayload {
        val o = JSONObject(json)
        return AddressPayload(
            name        = o.optString("name", null),
            telefon     = o.optString("telefon", null),
            strasse_id  = if (o.has("strasse_id")) o.optInt("strasse_id") else null,
            strasse     = o.optString("strasse", null),
            hausnummer  = o.optString("hausnummer", null),
            zusatz      = o.optString("zusatz", null),
            plz         = o.optString("plz", null),
            ort         = o.optString("ort", null),
            lat         = if (o.has("lat")) o.optDouble("lat") else null,
            lon         = if (o.has("lon")) o.optDouble("lon") else null,
            kunden_id   = if (o.has("kunden_id")) o.optInt("kunden_id") else null,
            kostenstelle= o.optString("kostenstelle", null)
        )
    }
}
