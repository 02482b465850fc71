package com.example.a4884fahrerapp.feature.orders

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only id, the two display strings and destination are required, so an order with no coordinates
 * or address details still builds. Coordinates are nullable and listed longitude before latitude.
 * Equality compares every field, including icons.
 */
data class OrderUi(
    val id: String,
    val pickupTime: String,
    val pickupAddress: String,
    val destination: String,
    val icons: List<ImageVector> = emptyList(),
    val scheduledAt: Long? = null,
    val startedAt: Long? = null,

    // --- Koordinaten ---
    val pickupLon: Double? = null,
    val pickupLat: Double? = null,
    val destLon: Double? = null,
    val destLat: Double? = null,
    val lastPickupLon: Double? = null,
    val lastPickupLat: Double? = null,

    // --- Pickup: Detailfelder ---
    val pickupClient: String? = null,
    val pickupStreet: String? = null,
    val pickupPostal: String? = null,
    val pickupCity: String? = null,
    val pickupContact: String? = null,
    val pickupPhone: String? = null,
    val pickupNote: String? = null,

    // --- Destination: Detailfelder ---
    val destClient: String? = null,
    val destStreet: String? = null,
    val destPostal: String? = null,
    val destCity: String? = null,
    val destContact: String? = null,
    val destPhone: String? = null,
    val destNote: String? = null,
    val zone: String? = null,

    val executed: Boolean = false,
    val paid: Boolean = false
)
