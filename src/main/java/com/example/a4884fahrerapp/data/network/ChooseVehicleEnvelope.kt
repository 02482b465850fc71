/*
 * Response wrapper with an ok flag, an untyped nullable data map, and an optional code and
 * message.
 */
package com.example.a4884fahrerapp.data.network

data class ChooseVehicleEnvelope(
    val ok: Boolean,
    val data: Map<String, Any?>? = null,
    val code: String? = null,
    val message: String? = null
)
