package com.example.a4884fahrerapp.feature.menu

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so MenuScreen in this module can build entries.
 */
internal data class MenuEntry(
    val title: String,
    val subtitle: String? = null,
    val icon: ImageVector,
    val enabled: Boolean,
    val onClick: () -> Unit
)
