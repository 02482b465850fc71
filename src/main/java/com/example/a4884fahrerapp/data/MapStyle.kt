/*
 * Enumerates three fixed map style options: Streets, Dark and Satellite.
 */
package com.example.a4884fahrerapp.data

enum class MapStyle { Streets, Dark, Satellite }
