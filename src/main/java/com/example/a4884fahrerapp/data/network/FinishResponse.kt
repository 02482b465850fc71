/*
 * Reply to finish with an ok flag and a nullable auftragsnummer, neither having a default.
 */
package com.example.a4884fahrerapp.data.network

data class FinishResponse(
    val ok: Boolean,
    val auftragsnummer: String?
)
