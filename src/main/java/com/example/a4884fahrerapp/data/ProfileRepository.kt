/*
 * Loads and saves the driver profile over an HTTP JSON API and mirrors it into TokenStore. Both
 * methods read the token and then the driver id from TokenStore, and return an
 * IllegalStateException failure without sending any request if either is missing. A response with
 * ok false becomes a failure carrying its message, else its code, else a fixed text. Thrown
 * exceptions are also wrapped as failures, so callers only inspect the Result.
 */
package com.example.a4884fahrerapp.data

import com.example.a4884fahrerapp.data.network.ProfileApi
import com.example.a4884fahrerapp.data.network.ProfileGetRequest
import com.example.a4884fahrerapp.data.network.ProfileUpdateRequest
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ProfileRepository(
    private val tokenStore: TokenStore,
    baseUrl: String = "https://backend.example/app-api/"
) {
    /**
     * Built on first use by either method, so nothing is constructed until a request is needed.
     * Retrofit rejects a baseUrl that does not end in a slash, and that error would surface inside
     * the callers' try as a failure.
     */
    private val api: ProfileApi by lazy {
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().apply {
                // BASIC logs only the request and response lines, not headers or bodies.
                level = HttpLoggingInterceptor.Level.BASIC
            })
            .build()

        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(ProfileApi::class.java)
    }

    /** Lädt das Profil vom Server und speichert es im TokenStore (lokal gecacht). */
    suspend fun fetchAndCacheProfile(): Result<Unit> {
        val token = tokenStore.getTokenOrNull()
            ?: return Result.failure(IllegalStateException("Kein Token"))
        val fid = tokenStore.getFahrerIdOrNull()
            ?: return Result.failure(IllegalStateException("Keine Fahrer-ID"))

        return try {
            val res = api.get(ProfileGetRequest(fahrer_id = fid, token = token))
            // The return inside try leaves the function at once, so nothing is cached. For
            // example, a null message with code "AUTH" yields a failure whose message is "AUTH".
            if (!res.ok) return Result.failure(IllegalStateException(res.message ?: res.code ?: "Profil konnte nicht geladen werden"))
            // data may be null, and then every profile field is passed to saveProfile as null.
            val p = res.data
            tokenStore.saveProfile(
                name = p?.name,
                street = p?.street,
                postalCode = p?.postalCode,
                city = p?.city,
                email = p?.email,
                phone = p?.phone
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Persistiert Profiländerungen auf dem Server und lokal. */
    suspend fun updateProfileRemote(dp: DriverProfile): Result<Unit> {
        val token = tokenStore.getTokenOrNull()
            ?: return Result.failure(IllegalStateException("Kein Token"))
        val fid = tokenStore.getFahrerIdOrNull()
            ?: return Result.failure(IllegalStateException("Keine Fahrer-ID"))

        return try {
            val req = ProfileUpdateRequest(
                fahrer_id = fid,
                token = token,
                name = dp.name,
                street = dp.street,
                postalCode = dp.postalCode,
                city = dp.city,
                email = dp.email,
                phone = dp.phone
            )
            val res = api.update(req)
            // The local copy is written only after the server reports ok, so a failed update
            // leaves the cache unchanged.
            if (!res.ok) return Result.failure(IllegalStateException(res.message ?: res.code ?: "Profil-Update fehlgeschlagen"))
            // Lokal ebenfalls speichern
            tokenStore.saveProfile(
                name = dp.name,
                street = dp.street,
                postalCode = dp.postalCode,
                city = dp.city,
                email = dp.email,
                phone = dp.phone
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
