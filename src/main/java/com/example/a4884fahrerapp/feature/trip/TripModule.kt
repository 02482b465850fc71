/*
 * Builds a TripViewModel by hand, wiring a token-backed API client and a repository over the trip
 * store the same way FinishWorker builds its own for the background retry.
 */
package com.example.a4884fahrerapp.feature.trip

import android.content.Context
import com.example.a4884fahrerapp.data.CurrentTripStore
import com.example.a4884fahrerapp.data.EinsteigerRepository
import com.example.a4884fahrerapp.data.TokenStore
import com.example.a4884fahrerapp.data.network.RetrofitProvider
import kotlinx.coroutines.runBlocking

/** einfache Fabrik */
fun provideTripViewModel(appContext: Context): TripViewModel {
    val tokenStore = TokenStore(appContext)
    // runBlocking lets the suspending token read serve as a plain lambda, and it blocks whichever
    // thread asks for a token.
    val tokenProvider = { runBlocking { tokenStore.getTokenOrNull() } }
    val api = RetrofitProvider.einsteigerApi(
        baseUrl = "https://api.fahrdienst.example/app-api/",
        tokenProvider = tokenProvider
    )
    val repo = EinsteigerRepository(api = api,
        tripStore = CurrentTripStore(appContext),
        tokenProvider = tokenProvider)
    return TripViewModel(repo, appContext)
}
