/*
 * Keeps recent destinations in process memory only and publishes them as a StateFlow, so
 * collectors receive each replaced list.
 */
package com.example.a4884fahrerapp.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Minimaler In-Memory-Verlauf für letzte Routenziele.
 */
object RideHistoryRepository {
    private const val MAX_ITEMS = 20
    private val _items = MutableStateFlow<List<RideHistoryItem>>(emptyList())
    val items: StateFlow<List<RideHistoryItem>> = _items

    fun add(label: String, lon: Double, lat: Double) {
        val newItem = RideHistoryItem(label = label, lon = lon, lat = lat)
        val current = _items.value
        // The newest item comes first. distinctBy keeps the first match, so a repeated label moves
        // to the front with new coordinates, and a 21st label drops the oldest.
        val updated = (listOf(newItem) + current)
            .distinctBy { it.label }
            .take(MAX_ITEMS)
        _items.value = updated
    }

    fun recent(): List<RideHistoryItem> = _items.value

    fun clear() {
        _items.value = emptyList()
    }
}
