/*
 * A server country counts as usable only when it is both available and allowed.
 */
package com.example.myvpn

/** Server mamlakati. `usable` — mavjud va ruxsat etilgan. */
data class CountryItem(
    val code: String,
    val name: String,
    val available: Boolean,
    val allowed: Boolean,
) {
    val usable: Boolean get() = available && allowed
}
