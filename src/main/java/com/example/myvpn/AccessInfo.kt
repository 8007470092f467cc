/*
 * Holds an access decision: allowed or not, with optional reason and message text.
 */
package com.example.myvpn

data class AccessInfo(
    val allowed: Boolean,
    val reason: String?,
    val message: String?
)
