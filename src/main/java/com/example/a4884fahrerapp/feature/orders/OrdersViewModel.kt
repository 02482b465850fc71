/*
 * Keeps three order lists (scheduled, assigned and open) as read-only state flows for the screen
 * to observe. It fills them from OrdersRepository when the view model is created and again on each
 * refreshAll call.
 */
package com.example.a4884fahrerapp.feature.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.a4884fahrerapp.data.OrdersRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class OrdersViewModel : ViewModel() {

    /**
     * Each list starts empty, so observers see an empty list until the first load finishes.
     */
    private val _scheduled = MutableStateFlow<List<OrderUi>>(emptyList())
    val scheduled: StateFlow<List<OrderUi>> = _scheduled

    private val _assigned = MutableStateFlow<List<OrderUi>>(emptyList())
    val assigned: StateFlow<List<OrderUi>> = _assigned

    private val _open = MutableStateFlow<List<OrderUi>>(emptyList())
    val open: StateFlow<List<OrderUi>> = _open

    init {
        refreshAll()
    }

    /**
     * Loads the lists one after another in viewModelScope, so if a call throws, the later lists
     * keep their old values. The returned Job lets callers wait for or cancel the reload.
     */
    fun refreshAll(): Job = viewModelScope.launch {
        _scheduled.value = OrdersRepository.getScheduled()
        _assigned.value  = OrdersRepository.getAssigned()
        _open.value      = OrdersRepository.getOpen()
    }

    fun selectOrder(order: OrderUi) {}
    fun pickupOrder(order: OrderUi) {}
    fun returnOrder(order: OrderUi) {}
    fun requestOrder(order: OrderUi) {}

    fun showRoute(order: OrderUi) {
    }
}
