/*
 * Keeps the home screen's driver status, address search and route as StateFlows, and sends one-off
 * messages over a SharedFlow. Typed text goes through updateQuery to geocoding autocomplete.
 * Picking a suggestion saves it to ride history and calls routeTo, which fetches Mapbox
 * driving-traffic directions on the IO dispatcher and publishes the shortest route's polyline6
 * geometry. activeJob and activeCall are shared by routeTo, clearRoute and the fetch, so that a
 * new request or clearRoute can cancel the one still running.
 */
package com.example.a4884fahrerapp.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.a4884fahrerapp.data.RideHistoryRepository
import com.example.a4884fahrerapp.feature.home.map.MapPresets
import com.example.a4884fahrerapp.nav.GeocodingRepository
import com.example.a4884fahrerapp.nav.Suggestion
import com.mapbox.geojson.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.CancellationException

/**
 * mapboxToken is appended unchanged as the access_token query parameter of every directions
 * request.
 */
class HomeViewModel(
    private val geocoding: GeocodingRepository,
    private val mapboxToken: String
) : ViewModel() {

    // --- UI State ---
    data class UiState(
        val query: String = "",
        val suggestions: List<Suggestion> = emptyList()
    )

    private val _driverStatus = MutableStateFlow(DriverStatus.FREE)
    val driverStatus: StateFlow<DriverStatus> = _driverStatus.asStateFlow()

    /**
     * Switches between BUSY and FREE: BUSY becomes FREE, and any other status not excluded below
     * becomes BUSY.
     */
    fun toggleBusy() {
        val s = _driverStatus.value
        // INCOMING/EN_ROUTE werden ignoriert
        if (s == DriverStatus.INCOMING || s == DriverStatus.EN_ROUTE) return
        _driverStatus.value = if (s == DriverStatus.BUSY) DriverStatus.FREE else DriverStatus.BUSY
    }

    fun setIncoming() { _driverStatus.value = DriverStatus.INCOMING }
    fun setEnRoute()  { _driverStatus.value = DriverStatus.EN_ROUTE }
    fun setBusy()     { _driverStatus.value = DriverStatus.BUSY }
    fun setFree()     { _driverStatus.value = DriverStatus.FREE }


    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun updateQuery(q: String) {
        _state.value = _state.value.copy(query = q)
        // Autocomplete runs on the calling thread. A blank query such as "  " skips the lookup and
        // clears the suggestions.
        val items = if (q.isBlank()) emptyList() else geocoding.autocomplete(q)
        _state.value = _state.value.copy(suggestions = items)
        // Hinweis, wenn eine ausreichend lange Eingabe keine Treffer liefert
        viewModelScope.launch {
            // The hint needs at least three characters and no hits: "ab" with no results stays
            // silent, while "abc" with no results emits the message.
            if (q.length >= 3 && items.isEmpty()) {
                _events.emit(UiEvent.Message("Kein Treffer für „$q“."))
            }
        }
    }

    /**
     * Closes the suggestions, records the destination and routes from the driver's position, or
     * from Leipzig's centre while there is none.
     */
    fun selectSuggestion(s: Suggestion, location: Point?) {
        // The query is replaced by the chosen label, so the field shows the picked address and the
        // suggestion list closes.
        _state.value = _state.value.copy(query = s.label, suggestions = emptyList())
        RideHistoryRepository.add(s.label, s.lon, s.lat)
        routeTo(location ?: MapPresets.LEIPZIG_CENTER, Point.fromLngLat(s.lon, s.lat))
    }

    // --- Routing/Map State ---
    private val http = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    private val _routePolyline6 = MutableStateFlow<String?>(null)
    val routePolyline6: StateFlow<String?> = _routePolyline6.asStateFlow()

    private val _destination = MutableStateFlow<Point?>(null)
    val destination: StateFlow<Point?> = _destination.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    // Events
    sealed class UiEvent {
        data class Message(val text: String) : UiEvent()
    }

    /**
     * With no replay or buffer, an event emitted while nothing collects is lost.
     */
    private val _events = MutableSharedFlow<UiEvent>()
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()

    fun clearRoute() {
        // A routeTo still in flight would set its route again once it completes.
        activeJob?.cancel()
        activeCall?.cancel()
        _loading.value = false
        _routePolyline6.value = null
        _destination.value = null
    }

    /**
     * Cancelling both the job and the OkHttp call is needed because the blocking execute does not
     * react to coroutine cancellation alone.
     */
    fun routeTo(origin: Point, dest: Point) {
        // vorherigen Job/Call abbrechen
        activeJob?.cancel()
        activeCall?.cancel()

        activeJob = viewModelScope.launch {
            _loading.value = true
            // The destination is published before the fetch, so it is already set while loading is
            // true.
            _destination.value = dest
            val geom = fetchDirectionsShortestCancellable(origin, dest)
            _loading.value = false

            if (geom != null) {
                _routePolyline6.value = geom
            } else {
                _routePolyline6.value = null
                // A null result covers a non-2xx reply, an empty body, a parse failure, a reply
                // with no routes, and a caught cancellation.
                _events.emit(UiEvent.Message("Keine Route gefunden oder Anfrage abgebrochen."))
            }
        }
    }

    private suspend fun fetchDirectionsShortestCancellable(origin: Point, dest: Point): String? =
        withContext(Dispatchers.IO) {
            // Mapbox expects longitude,latitude pairs, with origin and destination separated by a
            // semicolon.
            val coords = "${origin.longitude()},${origin.latitude()};${dest.longitude()},${dest.latitude()}"
            val url = "https://api.mapbox.com/directions/v5/mapbox/driving-traffic/$coords" +
                    "?alternatives=true&geometries=polyline6&overview=full&annotations=distance&access_token=$mapboxToken"

            val req = Request.Builder().url(url).get().build()
            val call = http.newCall(req)
            // The call is stored so that routeTo or clearRoute, running on another thread, can
            // cancel the blocking execute.
            activeCall = call

            try {
                call.execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    val body = resp.body?.string() ?: return@withContext null
                    val parsed = json.decodeFromString(DirectionsResponse.serializer(), body)
                    // alternatives=true can return several routes. The one with the smallest
                    // distance wins, not the fastest; an empty list gives null.
                    val best = parsed.routes.minByOrNull { it.distance }
                    best?.geometry
                }
            } catch (t: CancellationException) {
                call.cancel()       // Request sicher abbrechen
                null
            } catch (_: Throwable) {
                null
            } finally {
                // falls neuer Call bereits gestartet wurde, nichts anfassen
                if (activeCall === call) activeCall = null
            }
        }

    private var activeJob: Job? = null
    /**
     * Volatile because the field is written on an IO thread and read by callers on other threads.
     */
    @Volatile
    private var activeCall: Call? = null


    /**
     * Lets code outside this class push a message onto the same event stream.
     */
    fun emitMessage(text: String) {
        viewModelScope.launch { _events.emit(UiEvent.Message(text)) }
    }

}
