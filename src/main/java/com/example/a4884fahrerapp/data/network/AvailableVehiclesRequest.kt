/*
 * Request body pairing a driver id with the stored session token.
 */
package com.example.a4884fahrerapp.data.network

data class AvailableVehiclesRequest(
    val fahrer_id: Int,
    val session_token: String
)
