/*
 * Logs a user in and out through a Retrofit SessionApi and keeps the session in TokenStore. Both
 * calls return a success flag plus an optional message for the UI, and turn exceptions into a
 * failed result instead of throwing. login stores the driver id, token and absolute expiry only
 * after an ok response that contains a token. logout needs a stored token and clears the store
 * only when the server reports ok.
 */
package com.example.a4884fahrerapp.data

import com.example.a4884fahrerapp.data.network.LoginRequest
import com.example.a4884fahrerapp.data.network.LogoutRequest
import com.example.a4884fahrerapp.data.network.SessionApi
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class AuthRepository(
    private val tokenStore: TokenStore,
    baseUrl: String = BASE_URL
) {

    /**
     * Moshi, OkHttp and Retrofit are built on the first login or logout. If baseUrl is invalid,
     * the error appears then, inside those methods' try blocks.
     */
    private val api: SessionApi by lazy {
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs only request and response lines, so the JSON bodies with the password and
            // token are left out.
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val client: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()

        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(SessionApi::class.java)
    }

    suspend fun login(userInput: String, password: String): Pair<Boolean, String?> {
        val identifier = userInput.trim()
        // The identifier is trimmed but the password is not. Blank input returns before any
        // network call.
        if (identifier.isBlank() || password.isBlank()) {
            return false to "Bitte Benutzername/E-Mail und Passwort eingeben"
        }
        return try {
            val res = api.login(LoginRequest(identifier, password))
            // A response with ok false counts as having no data, even if it carries some.
            val data = if (res.ok) res.data else null
            if (data?.session_token == null) {
                false to (res.message ?: res.code ?: "Login fehlgeschlagen")
            } else {
                // Expiry is stored in epoch seconds, and a missing expires_in means 86400. For
                // example, now = 1,000,000 gives 1,086,400.
                val expSecs = data.expires_in ?: 24*3600L
                val expEpoch = (System.currentTimeMillis()/1000) + expSecs
                tokenStore.save(
                    fahrerId = data.fahrer_id ?: -1,
                    token = data.session_token,
                    expiresAtEpoch = expEpoch
                )
                true to null
            }
        } catch (e: Exception) {
            // Network, parsing and client-construction failures all end here, returning the
            // exception's message when it has one.
            false to (e.message ?: "Netzwerkfehler")
        }
    }

    suspend fun logout(): Pair<Boolean, String?> {
        val token = tokenStore.getTokenOrNull() ?: return false to "Kein Token vorhanden"
        val fid = tokenStore.getFahrerIdOrNull()
        return try {
            val res = api.logout(LogoutRequest(fahrer_id = fid, session_token = token))
            if (res.ok) {
                // The local session is cleared only after the server confirms. On failure or an
                // exception the token stays stored.
                tokenStore.clear()
                true to (res.message ?: "Abmeldung erfolgreich")
            } else {
                false to (res.message ?: res.code ?: "Abmeldung fehlgeschlagen")
            }
        } catch (e: Exception) {
            false to (e.message ?: "Netzwerkfehler")
        }
    }

    companion object {
        const val BASE_URL: String = "https://orders.dispatch.example/app-api/"
    }
}
