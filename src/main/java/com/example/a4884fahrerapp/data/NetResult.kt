/*
 * A result is either Ok with data, or Err with a message and an optional code.
 */
package com.example.a4884fahrerapp.data

sealed class NetResult<out T> {
    data class Ok<T>(val data: T): NetResult<T>()
    data class Err(val message: String, val code: Int? = null): NetResult<Nothing>()
}
