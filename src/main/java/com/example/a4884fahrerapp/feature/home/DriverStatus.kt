package com.example.a4884fahrerapp.feature.home

/**
 * color() matches these exhaustively, so a new value needs a branch there before it compiles.
 */
enum class DriverStatus { FREE, INCOMING, EN_ROUTE, BUSY }
