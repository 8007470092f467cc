/*
 * Wraps content in a Material 3 theme built from a dark color scheme, so every screen uses the
 * Aurora palette whatever the system light or dark setting.
 */
package com.example.myvpn

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun MyVpnTheme(content: @Composable () -> Unit) {
    // Color roles not set here keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Aurora.violet,
            onPrimary = Color.White,
            secondary = Aurora.cyan,
            onSecondary = Aurora.bg,
            background = Aurora.bg,
            onBackground = Aurora.text,
            surface = Aurora.surface,
            onSurface = Aurora.text,
            onSurfaceVariant = Aurora.textSecondary,
            error = Aurora.danger,
        ),
        content = content,
    )
}
