/*
 * Holds the base URL, whose trailing slash lets Retrofit resolve relative endpoint paths beneath
 * it.
 */
package com.example.a4884fahrerapp.data.network

object NetConfig {
    const val BASE_URL = "https://backend.example/app-api/"
}
