/*
 * Helpers that turn raw numbers into display text: days until expiry, byte sizes, durations and
 * localized country names.
 */
package com.example.myvpn

import java.util.Locale

private const val DAY_MS = 24L * 60L * 60L * 1000L

/**
 * Obuna tugashigacha qolgan sutkalar soni (yuqoriga yaxlitlanadi).
 * Muddat o'tgan bo'lsa — 0.
 */
fun daysLeft(endsAtMs: Long, nowMs: Long = System.currentTimeMillis()): Int {
    val remaining = endsAtMs - nowMs
    if (remaining <= 0) return 0
    // Ceiling division: 1 ms left gives 1 day, exactly one day gives 1, and one day plus 1 ms
    // gives 2.
    return ((remaining + DAY_MS - 1) / DAY_MS).toInt()
}

fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = -1
    // Capped at TB, so larger sizes print as more than 1024 TB; 1536 bytes ends as 1.5 KB.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}

fun formatDuration(totalSeconds: Long): String {
    val seconds = totalSeconds.coerceAtLeast(0)
    val h = seconds / 3600
    // Hours are not wrapped: 3725 gives 01:02:05.
    val m = seconds / 60 % 60
    val s = seconds % 60
    return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
}

/**
 * Davlat nomi ilova tilida. O'zbek tilida yoki nom aniqlanmasa
 * serverdan kelgan nom (`serverName`) qaytariladi.
 */
fun countryDisplayName(code: String, serverName: String, appLocale: Locale): String {
    if (appLocale.language == "uz") return serverName
    return try {
        Locale.Builder().setRegion(code.uppercase()).build()
            .getDisplayCountry(appLocale)
            .takeIf { it.isNotBlank() && !it.equals(code, ignoreCase = true) }
            ?: serverName
    } catch (e: Throwable) {
        serverName
    }
}
