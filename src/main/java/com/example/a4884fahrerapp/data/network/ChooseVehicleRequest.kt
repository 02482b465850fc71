/*
 * Request body with fahrer_id, session_token and fahrzeug_id, all three required and non-null.
 */
package com.example.a4884fahrerapp.data.network

data class ChooseVehicleRequest(
    val fahrer_id: Int,
    val session_token: String,
    val fahrzeug_id: Int
)
