package com.example.a4884fahrerapp.ui.theme

/**
 * Aggregierter Theme-Zustand. Kapselt aktuelle Werte + Callback-Closures
 * zum Ändern dieser Werte.
 */
data class AppThemeState(
    val followSystem: Boolean,
    val dark: Boolean,
    val palette: Palette,
    val setFollowSystem: (Boolean) -> Unit,
    val setDark: (Boolean) -> Unit,
    val setPalette: (Palette) -> Unit,
)
