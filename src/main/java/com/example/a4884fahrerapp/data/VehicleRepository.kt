/*
 * Lists the vehicles available to a driver and records a driver's choice of vehicle, turning each
 * outcome into a Result rather than a thrown error. Both methods first read the session token from
 * tokenStore and fail at once if there is none. They then send the token with the driver id
 * through a lazily built Retrofit client. A reply with ok false becomes a failure carrying its
 * message, else its code, else a fixed fallback text.
 */
package com.example.a4884fahrerapp.data

import com.example.a4884fahrerapp.data.network.AvailableVehiclesRequest
import com.example.a4884fahrerapp.data.network.ChooseVehicleRequest
import com.example.a4884fahrerapp.data.network.VehicleApi
import com.example.a4884fahrerapp.data.network.VehicleItem
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class VehicleRepository(
    private val tokenStore: TokenStore,
    baseUrl: String = "https://auftrag.dispatch.example/app-api/"
) {
    /**
     * Built on first access, so creating the repository does no client setup. Retrofit rejects a
     * baseUrl that does not end with "/".
     */
    private val api: VehicleApi by lazy {
        // The Kotlin reflection adapter lets Moshi fill data classes such as
        // AvailableVehiclesEnvelope and keep their default values for absent JSON fields.
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val client = OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().apply {
                // BASIC logs only the request and response lines, not headers or bodies.
                level = HttpLoggingInterceptor.Level.BASIC
            })
            .build()

        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(VehicleApi::class.java)
    }

    suspend fun getAvailableVehicles(fahrerId: Int): Result<List<VehicleItem>> {
        val token = tokenStore.getTokenOrNull()
            ?: return Result.failure(IllegalStateException("Kein Token"))

        return try {
            val res = api.available(AvailableVehiclesRequest(fahrer_id = fahrerId, session_token = token))
            // A successful reply without a vehicles list counts as no vehicles, not as a failure.
            if (res.ok) Result.success(res.vehicles ?: emptyList())
            else Result.failure(IllegalStateException(res.message ?: res.code ?: "Fehler"))
        } catch (e: Exception) {
            // Network and parsing exceptions are returned as failures, so callers only need to
            // check the Result.
            Result.failure(e)
        }
    }

    suspend fun chooseVehicle(fahrerId: Int, fahrzeugId: Int): Result<Unit> {
        val token = tokenStore.getTokenOrNull()
            ?: return Result.failure(IllegalStateException("Kein Token"))

        return try {
            val res = api.choose(
                ChooseVehicleRequest(
                    fahrer_id = fahrerId,
                    session_token = token,
                    fahrzeug_id = fahrzeugId
                )
            )
            // The reply carries no data worth returning; only ok decides success.
            if (res.ok) Result.success(Unit)
            else Result.failure(IllegalStateException(res.message ?: res.code ?: "Fehler"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
