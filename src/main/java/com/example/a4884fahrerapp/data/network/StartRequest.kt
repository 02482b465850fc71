/*
 * Carries start parameters: only fahrer_id and fahrzeug_id must be given, while the rest fall back
 * to defaults or null.
 */
package com.example.a4884fahrerapp.data.network

data class StartRequest(
    val fahrer_id: Int,
    val fahrzeug_id: Int,
    val auftragsart: Int = 1,
    val fahrzeugart: Int = 1,
    val vermittlungsart: String = "app",
    val prioritaet: Int? = null,
    val termin: String? = null,
    val pickup: AddressPayload? = null,
    val client_ref: String? = null,
    val session_token: String? = null
)
