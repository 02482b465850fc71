/*
 * Holds address fields that are all nullable and default to null, so a payload can be built with
 * any subset of them.
 */
package com.example.a4884fahrerapp.data.network

data class AddressPayload(
    val name: String? = null,
    val telefon: String? = null,
    val strasse_id: Int? = null,
    val strasse: String? = null,
    val hausnummer: String? = null,
    val zusatz: String? = null,
    val plz: String? = null,
    val ort: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val kunden_id: Int? = null,
    val kostenstelle: String? = null
)
