/*
 * Holds the driver's contact details; every field is optional and defaults to null.
 */
package com.example.a4884fahrerapp.data

data class DriverProfile(
    val name: String? = null,
    val street: String? = null,
    val postalCode: String? = null,
    val city: String? = null,
    val email: String? = null,
    val phone: String? = null
)
