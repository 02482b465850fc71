/*
 * Holds a success flag, plus a code and a message that default to null when absent.
 */
package com.example.a4884fahrerapp.data.network

data class ProfileUpdateEnvelope(
    val ok: Boolean,
    val code: String? = null,
    val message: String? = null
)
