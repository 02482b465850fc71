/*
 * Navigation destinations, each holding a route string; the OrderDetail pattern carries an orderId
 * placeholder that build fills in.
 */
package com.example.a4884fahrerapp.nav

sealed class Routes(val route: String) {
    data object Login : Routes("login")
    data object Menu : Routes("menu")
    data object Orders : Routes("orders")
    data object OrderDetail : Routes("order_detail/{orderId}") {
        /**
         * build("42") gives order_detail/42, which matches the {orderId} pattern.
         */
        fun build(orderId: String) = "order_detail/$orderId"
    }
    data object Settings : Routes("settings")
    data object Profile : Routes("profile")
    data object Home : Routes("home")
    data object VehicleSelect : Routes("vehicle_select")
}
