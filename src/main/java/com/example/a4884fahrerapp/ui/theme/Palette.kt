/*
 * Lists the selectable color schemes; ThemePrefs stores one by its constant name.
 */
package com.example.a4884fahrerapp.ui.theme

enum class Palette { Taxi, Midnight, Emerald }
