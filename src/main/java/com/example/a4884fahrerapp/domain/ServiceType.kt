/*
 * Lists the two service kinds a Vehicle can offer.
 */
package com.example.a4884fahrerapp.domain

enum class ServiceType { TAXI, MIETWAGEN }
