/*
 * Login body holding identifier and password, both required non-null strings.
 */
package com.example.a4884fahrerapp.data.network

data class LoginRequest(
    val identifier: String,
    val password: String
)
