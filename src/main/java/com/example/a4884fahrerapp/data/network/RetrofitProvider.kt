/*
 * Builds the Retrofit client for EinsteigerApi. Its OkHttp client first adds the bearer token and
 * then logs each call, and Moshi converts JSON bodies to and from Kotlin classes.
 */
package com.example.a4884fahrerapp.data.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object RetrofitProvider {
    /**
     * The token is read for every request and sent as a bearer header when there is one.
     */
    fun einsteigerApi(baseUrl: String, tokenProvider: () -> String?): EinsteigerApi {
        // KotlinJsonAdapterFactory lets Moshi fill Kotlin data classes by reflection, using their
        // default values for absent fields.
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val httpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokenProvider()
                // A null token leaves the request unchanged, so calls made before login go out
                // without an Authorization header.
                val req = if (token == null) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                chain.proceed(req)
            }
            .addInterceptor(HttpLoggingInterceptor().apply {
                // BASIC logs only the request and response lines, not headers, so the bearer token
                // stays out of the log.
                level = HttpLoggingInterceptor.Level.BASIC
            })
            .build()

        // Retrofit rejects a baseUrl that does not end in a slash.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(EinsteigerApi::class.java)
    }
}
