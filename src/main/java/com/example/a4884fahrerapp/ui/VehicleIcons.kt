/*
 * Renders one vector icon tinted with the current Material theme's primary color.
 */
package com.example.a4884fahrerapp.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
fun LabeledIcon(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    label: String
) {
    // The label serves as contentDescription, so screen readers announce it, while the icon itself
    // shows no visible text.
    Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = modifier,
        tint = MaterialTheme.colorScheme.primary
    )
}
