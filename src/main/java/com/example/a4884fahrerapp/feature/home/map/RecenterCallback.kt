/*
 * Holds a no-argument action as its run property.
 */
package com.example.a4884fahrerapp.feature.home.map

private class RecenterCallback(val run: () -> Unit)
