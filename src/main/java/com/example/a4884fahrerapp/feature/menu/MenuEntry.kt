package com.example.a4884fahrerapp.feature.menu

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only code in this file can build entries.
 */
private data class MenuEntry(
    val title: String,
    val subtitle: String? = null,
    val icon: ImageVector,
    val enabled: Boolean,
    val onClick: () -> Unit
)
