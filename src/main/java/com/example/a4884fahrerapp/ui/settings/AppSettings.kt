/*
 * Immutable app preferences with defaults; every field is val, so changing one means copy or a new
 * instance.
 */
package com.example.a4884fahrerapp.ui.settings

data class AppSettings(
    val homeTaxiUi: HomeTaxiUi = HomeTaxiUi.SIGN,
    val pulseFrame: Boolean = true,
    val haptics: Boolean = true,
    val sounds: Boolean = false,
    val autoCenterOnStart: Boolean = true,
    val mapStyle: String = "streets"
)
