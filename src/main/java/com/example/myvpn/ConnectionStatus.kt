/*
 * The three connection states a VPN tunnel can report.
 */
package com.example.myvpn

enum class ConnectionStatus { DISCONNECTED, CONNECTING, CONNECTED }
