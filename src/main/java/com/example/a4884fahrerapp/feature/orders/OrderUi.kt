package com.example.a4884fahrerapp.feature.orders

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only id, the two display strings and destination are required, so an order with no coordinates
 * or address details still builds. Coordinates are nullable and listed longitude before latitude.
 * Equality compares every field, including iconHints.
 */
data class OrderUi(
    val id: String,
    val timeFormatted: String,
    val pickup: String,
    val destination: String,
    val iconHints: List<ImageVector> = emptyList(),
    val scheduledAtMillis: Long? = null,
    val createdAtMillis: Long? = null,

    // --- Koordinaten ---
    val pickupLon: Double? = null,
    val pickupLat: Double? = null,
    val destLon: Double? = null,
    val destLat: Double? = null,

    // --- Pickup: Detailfelder ---
    val pickupName: String? = null,
    val pickupStreet: String? = null,
    val pickupZip: String? = null,
    val pickupCity: String? = null,
    val pickupContact: String? = null,
    val pickupPhone: String? = null,
    val pickupNotes: String? = null,

    // --- Destination: Detailfelder ---
    val destName: String? = null,
    val destStreet: String? = null,
    val destZip: String? = null,
    val destCity: String? = null,
    val destContact: String? = null,
    val destPhone: String? = null,
    val destNotes: String? = null,
    val postalCode: String? = null,

    val isVan: Boolean = false,
    val isRegular: Boolean = false
)
