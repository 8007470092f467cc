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
            primary = Aurora.Violet,
            onPrimary = Color.White,
            secondary = Aurora.Cyan,
            onSecondary = Aurora.Bg,
            background = Aurora.Bg,
            onBackground = Aurora.Text,
            surface = Aurora.Surface,
            onSurface = Aurora.Text,
            onSurfaceVariant = Aurora.TextSecondary,
            error = Aurora.Danger,
        ),
        content = content,
    )
}
