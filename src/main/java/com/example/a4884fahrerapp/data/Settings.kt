/*
 * Settings holds map, display and feedback options as one immutable value, and every field has a
 * default, so Settings() is the default configuration.
 */
package com.example.a4884fahrerapp.data

/**
 * As a data class, single options change through copy, which returns a new instance and leaves the
 * original unchanged.
 */
data class Settings(
    val useTaxiSign: Boolean = true,
    val pulsingFrame: Boolean = true,
    val centerOnStart: Boolean = true,

    val mapStyle: MapStyle = MapStyle.Streets,
    val hapticsEnabled: Boolean = true,
    val soundConfirmEnabled: Boolean = false,

    val voiceEnabled: Boolean = true,
    val keepScreenOn: Boolean = true,
    val autoZoom: Boolean = true,
    val followLocation: Boolean = true,
    val showTraffic: Boolean = true
)
