/*
 * Loads one order by ID from OrdersRepository into a nullable StateFlow that stays null until a
 * load finishes.
 */
package com.example.a4884fahrerapp.feature.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.a4884fahrerapp.data.OrdersRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class OrderDetailViewModel : ViewModel() {
    private val _order = MutableStateFlow<OrderUi?>(null)
    val order: StateFlow<OrderUi?> = _order

    /**
     * Returns the Job so callers can await or cancel the fetch; each call overwrites the order
     * when its fetch completes.
     */
    fun load(orderId: String): Job = viewModelScope.launch {
        _order.value = OrdersRepository.getById(orderId)
    }

    fun accept(o: OrderUi) { }
    fun returnOrder(o: OrderUi) { }
    fun startRoute(o: OrderUi) { }
}
