/*
 * Two choices for the homeTaxiUi setting, which defaults to SIGN.
 */
package com.example.a4884fahrerapp.ui.settings

enum class HomeTaxiUi { SIGN, BUTTON }
