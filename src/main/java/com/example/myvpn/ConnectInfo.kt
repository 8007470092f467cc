package com.example.myvpn

/** Serverning ulanish javobi. */
data class ConnectInfo(
    val deviceId: Long,
    val address: String,
    val dns: String,
    val mtu: Int,
    val serverPublicKey: String,
    val endpoint: String,
    val obfuscation: Obfuscation?,
)
