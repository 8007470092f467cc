/*
 * Plan summary with end time, byte quota and usage, and device limit.
 */
package com.example.myvpn

data class SubscriptionInfo(
    val planName: String,
    val endsAt: Long,
    val quotaBytes: Long,
    val usedBytes: Long,
    val maxDevices: Int
)
