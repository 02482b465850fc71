/*
 * Drives the start and end of a trip. start and confirm ask the repository to begin a trip, finish
 * asks it to end one, and each outcome is posted as a one-off snackbar event. When finishing
 * fails, the destination is serialized by the toJson extension and handed to FinishWorker, which
 * repeats the call once a network connection is available.
 */
package com.example.a4884fahrerapp.feature.trip

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.example.a4884fahrerapp.data.EinsteigerRepository
import com.example.a4884fahrerapp.data.NetResult
import com.example.a4884fahrerapp.data.network.AddressPayload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class TripViewModel(
    private val repo: EinsteigerRepository,
    private val appContext: Context
) : ViewModel() {

    companion object { private const val TAG = "TripVM" }

    // Events
    sealed interface UiEvent { data class Snackbar(val msg: String): UiEvent }

    /** A trip to confirm: driver and vehicle id, the passenger's name, pickup and destination. */
    data class ConfirmReq(
        val fid: Int?,
        val fzId: Int?,
        val fahrgastName: String?,
        val ab: AddressPayload?,
        val nach: AddressPayload?
    )

    /**
     * Sends do not suspend while no collector is attached, up to the channel's default buffer
     * capacity, and receiveAsFlow hands each event to only one collector.
     */
    private val _events = Channel<UiEvent>(Channel.BUFFERED)
    val events: Flow<UiEvent> = _events.receiveAsFlow()

    fun start(fahrerId: Int, fahrzeugId: Int, pickup: AddressPayload?) {
        Log.d(TAG, "start() fid=$fahrerId vid=$fahrzeugId pickup=$pickup")
        /**
         * Runs in viewModelScope, so the request is cancelled if the ViewModel is cleared before
         * the repository returns.
         */
        viewModelScope.launch {
            when (val r = repo.startTrip(fahrerId, fahrzeugId, pickup)) {
                is NetResult.Ok -> { Log.d(TAG, "start OK nr=${r.data}")
                    _events.send(UiEvent.Snackbar("Fahrt gestartet (${r.data})")) }
                is NetResult.Err -> { Log.e(TAG, "start ERR ${r.message}")
                    _events.send(UiEvent.Snackbar("Start fehlgeschlagen: ${r.message}")) }
            }
        }
    }

    /** Starts the trip when driver and vehicle id are both there; otherwise says which is missing. */
    fun confirm(req: ConfirmReq) {
        val fid = req.fid
        val fzId = req.fzId
        if (fid != null && fzId != null) { start(fid, fzId, req.ab); return }
        // For example, fid=5 and fzId=null gives "Fahrt nicht gestartet: Fahrzeug-ID fehlt", and
        // when both are null the two names are joined by "und".
        val missing = listOfNotNull(if (fid == null) "Fahrer-ID" else null, if (fzId == null) "Fahrzeug-ID" else null)
        viewModelScope.launch { _events.send(UiEvent.Snackbar("Fahrt nicht gestartet: ${missing.joinToString(" und ")} fehlt")) }
    }

    fun finish(dest: AddressPayload?) {
        Log.d(TAG, "finish() dest=$dest")
        viewModelScope.launch {
            // Any Err, whatever its cause, takes the offline path below and queues a retry with
            // the same destination.
            when (val r = repo.finishTrip(dest)) {
                is NetResult.Ok -> { Log.d(TAG, "finish OK")
                    _events.send(UiEvent.Snackbar("Fahrt beendet")) }
                is NetResult.Err -> {
                    Log.e(TAG, "finish ERR ${r.message} -> enqueue worker")
                    _events.send(UiEvent.Snackbar("Offline – wird nachgereicht"))
                    enqueueFinishWorker(dest)
                }
            }
        }
    }

    private fun enqueueFinishWorker(dest: AddressPayload?) {
        val input = Data.Builder()
            .put(FinishWorker.KEY_DEST_JSON, dest?.toJson())
            .build()
        // The worker runs only while a network is connected, and after each Result.retry the delay
        // grows exponentially from 30 seconds. Each failed finish enqueues its own request.
        val req = OneTimeWorkRequestBuilder<FinishWorker>()
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInputData(input)
            .build()
        WorkManager.getInstance(appContext).enqueue(req)
        Log.d(TAG, "FinishWorker enqueued")
    }
}

/**
 * Writes a flat JSON object with the keys that FinishWorker's parseDest reads, leaving out null
 * numbers and null or blank strings. For example, name="A" and lat=1.5 with the rest null gives
 * {"name":"A","lat":1.5}.
 */
private fun AddressPayload.toJson(): String {
    val sb = StringBuilder()
    sb.append("{")

    fun s(k: String, v: String?) {
        // Backslashes are escaped before quotes so the backslashes added in front of quotes are
        // not doubled.
        if (!v.isNullOrBlank()) sb.append("\"$k\":\"${v.replace("\\", "\\\\").replace("\"", "\\\"")}\",")
    }

    fun n(k: String, v: Number?) {
        if (v != null) sb.append("\"$k\":$v,")
    }

    s("name", name)
    s("telefon", telefon)
    n("strasse_id", strasse_id)
    s("strasse", strasse)
    s("hausnummer", hausnummer)
    s("zusatz", zusatz)
    s("plz", plz)
    s("ort", ort)
    n("lat", lat)
    n("lon", lon)
    n("kunden_id", kunden_id)
    s("kostenstelle", kostenstelle)

    // Drops the comma after the last written field. When every field is empty only "{" is there,
    // and the result is "{}".
    if (sb.last() == ',') sb.deleteCharAt(sb.lastIndex)
    sb.append("}")
    return sb.toString()
}
