/*
 * Holds the vehicle-selection screen state for a driver, built on the vehicle repository, auth
 * repository and token store. refresh reads the driver id, loads the available vehicles and
 * publishes loading, error and list through one StateFlow. chooseVehicle and logout are suspend
 * calls the caller runs in its own coroutine, and each reports success as a Boolean. refresh and
 * chooseVehicle update state by copying the current UiState, so fields they don't set keep their
 * earlier values.
 */
package com.example.a4884fahrerapp.feature.vehicle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.a4884fahrerapp.data.AuthRepository
import com.example.a4884fahrerapp.data.TokenStore
import com.example.a4884fahrerapp.data.VehicleRepository
import com.example.a4884fahrerapp.data.network.VehicleItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VehicleViewModel(
    private val vehicleRepo: VehicleRepository,
    private val authRepo: AuthRepository,
    private val tokenStore: TokenStore
) : ViewModel() {

    data class UiState(
        val loading: Boolean = false,
        val error: String? = null,
        val driverName: String? = null,
        val vehicles: List<VehicleItem> = emptyList()
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    fun refresh() {
        viewModelScope.launch {
            // Clearing the old error here keeps a stale message from showing during the load; the
            // previous vehicle list stays visible until the result arrives.
            _state.value = _state.value.copy(loading = true, error = null)

            try {
                // Fahrer-ID aus TokenStore
                val fahrerId = tokenStore.getFahrerIdOrNull()
                // A stored id of 0 or below counts as missing, just like null; the vehicle list is
                // left as it was.
                if (fahrerId == null || fahrerId <= 0) {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = "Keine gültige Fahrer-ID im TokenStore"
                    )
                    return@launch
                }

                // Verfügbare Fahrzeuge laden
                vehicleRepo.getAvailableVehicles(fahrerId)
                    .onSuccess { list ->
                        _state.value = _state.value.copy(loading = false, error = null, vehicles = list)
                    }
                    .onFailure { e ->
                        _state.value = _state.value.copy(
                            loading = false,
                            error = e.message ?: "Fehler beim Laden",
                            vehicles = emptyList()
                        )
                    }
            } catch (e: Exception) {
                // Unlike the onFailure branch, this path keeps the existing vehicle list.
                _state.value = _state.value.copy(
                    loading = false,
                    error = e.message ?: "Unbekannter Fehler"
                )
            }
        }
    }

    suspend fun chooseVehicle(vehicleId: Int): Boolean {
        return try {
            // A missing driver id returns false without writing an error into the state.
            val fahrerId = tokenStore.getFahrerIdOrNull() ?: return false
            vehicleRepo.chooseVehicle(fahrerId, vehicleId)
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        error = e.message ?: "Fahrzeug konnte nicht gebunden werden"
                    )
                }
                .isSuccess
        } catch (e: Exception) {
            _state.value = _state.value.copy(error = e.message ?: "Fehler bei der Auswahl")
            false
        }
    }

    suspend fun logout(): Boolean {
        // Logout am Server; nur bei Erfolg lokalen Token löschen
        val ok = authRepo.logout().first
        // On failure the token stays, so the local session remains logged in.
        if (ok) tokenStore.clear()
        return ok
    }
}
