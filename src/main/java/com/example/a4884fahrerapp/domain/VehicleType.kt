/*
 * Lists the three body types a Vehicle can have.
 */
package com.example.a4884fahrerapp.domain

enum class VehicleType { LIMOUSINE, KOMBI, GROSSRAUM }
