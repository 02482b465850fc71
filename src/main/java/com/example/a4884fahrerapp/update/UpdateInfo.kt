package com.example.a4884fahrerapp.update

/** Felder der Update-Info vom Server. */
data class UpdateInfo(
    val version: String,
    val build: Int,
    val apk_url: String,
    val direct_url: String,
    val sha256: String,
    val size_bytes: Long
)
