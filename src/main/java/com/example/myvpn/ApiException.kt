/*
 * Error carrying a status and optional reason; status 401 with reason "auth" flags session expiry.
 */
package com.example.myvpn

class ApiException(
    val status: Int,
    message: String,
    val reason: String? = null,
) : Exception(message) {
    val isSessionExpired: Boolean get() = status == 401 && reason == "auth"
}
