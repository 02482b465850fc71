/*
 * Reply to the available-vehicles request; vehicles, code and message may be absent.
 */
package com.example.a4884fahrerapp.data.network

data class AvailableVehiclesEnvelope(
    val ok: Boolean,
    val vehicles: List<VehicleItem>? = null,
    val code: String? = null,
    val message: String? = null
)
