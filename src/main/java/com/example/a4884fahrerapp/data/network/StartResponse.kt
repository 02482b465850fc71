/*
 * Reply that pairs an ok flag with an auftrag, which may be null.
 */
package com.example.a4884fahrerapp.data.network

data class StartResponse(val ok: Boolean, val auftrag: StartResponseAuftrag?)
