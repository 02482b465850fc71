/*
 * Profile fetch reply with an ok flag, an optional ProfilePayload, and an optional code and
 * message.
 */
package com.example.a4884fahrerapp.data.network

data class ProfileGetEnvelope(
    val ok: Boolean,
    val data: ProfilePayload? = null,
    val code: String? = null,
    val message: String? = null
)
