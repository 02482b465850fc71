/*
 * Login body; action defaults to "login", and the snake_case property names become the JSON keys.
 */
package com.example.a4884fahrerapp.network

data class LoginRequest(
    val action: String = "login",
    val fahrer_id: Int,
    val password: String
)
