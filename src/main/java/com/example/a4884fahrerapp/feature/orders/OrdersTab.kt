/*
 * Defines three tab constants, in declaration order: scheduled, assigned, open.
 */
package com.example.a4884fahrerapp.feature.orders

enum class OrdersTab { SCHEDULED, ASSIGNED, OPEN }
