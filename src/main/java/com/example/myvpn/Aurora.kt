/*
 * Defines the app's fixed colour palette and gradient brushes as Compose values, grouped into
 * backgrounds and surfaces, borders and text, and accents.
 */
package com.example.myvpn

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Aurora dizayn tizimi ranglari.
object Aurora {
    // Fon va yuzalar
    val Bg = Color(0xFF0A0C18)
    val Surface = Color(0xFF141830)
    val SurfaceDim = Color(0xFF11142A)
    val Orb = Color(0xFF10132A)

    // Chegaralar va matnlar
    val Border = Color(0x14FFFFFF)
    val BorderStrong = Color(0x1FFFFFFF)
    val Text = Color(0xFFF4F6FF)
    val TextSecondary = Color(0xFFA9B0CE)
    val TextMuted = Color(0xFF8B93B5)

    // Aksentlar
    val Violet = Color(0xFF7C5CFF)
    val Cyan = Color(0xFF22D3EE)
    val ButtonStart = Color(0xFF5B3DF5)     // tugma gradiyenti
    val ButtonEnd = Color(0xFF2F6BFF)
    /**
     * Same colour as Violet with a much lower alpha byte, for soft accent fills; CyanSoft does the
     * same for Cyan.
     */
    val AccentSoft = Color(0x337C5CFF)
    val CyanSoft = Color(0x1222D3EE)
    val Badge = Color(0xFFCFC6FF)
    val Danger = Color(0xFFFF7A8A)

    val ButtonBrush: Brush = Brush.linearGradient(listOf(ButtonStart, ButtonEnd))

    // Ring konturi uchun gradiyentlar
    val RingBrush: Brush = Brush.linearGradient(listOf(Violet, Cyan))

    /**
     * Same gradient as RingBrush with both stops at 70% opacity.
     */
    val RingBrushDim: Brush = Brush.linearGradient(listOf(Violet.copy(alpha = 0.7f), Cyan.copy(alpha = 0.7f)))
}
