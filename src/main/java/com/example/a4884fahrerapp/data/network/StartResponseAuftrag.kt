/*
 * Holds the ids and auftragsnummer string carried inside a StartResponse.
 */
package com.example.a4884fahrerapp.data.network

data class StartResponseAuftrag(
    val id: Int,
    val auftragsnummer: String,
    val fahrer_id: Int,
    val fahrzeug_id: Int
)
