/*
 * Data for one vehicle; every field but id may be null, and marke defaults to null.
 */
package com.example.a4884fahrerapp.data.network

data class VehicleItem(
    val id: Int,
    val konzession: String?,
    val kennzeichen: String?,
    val fahrzeugtyp: String?,
    val sitzplaetze: Int?,
    val marke: String? = null
)
