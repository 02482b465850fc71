/*
 * Body for finish: auftragsnummer is required, while dest and session_token default to null.
 */
package com.example.a4884fahrerapp.data.network

data class FinishRequest(
    val auftragsnummer: String,
    val dest: AddressPayload? = null,
    val session_token: String? = null
)
