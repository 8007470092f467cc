/*
 * Holds the user's name, access, optional subscription and device count.
 */
package com.example.myvpn

data class MeInfo(
    val userName: String,
    val access: AccessInfo,
    val subscription: SubscriptionInfo?,
    val deviceCount: Int = 0,
)
