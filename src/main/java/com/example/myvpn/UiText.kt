/*
 * Turns backend reason codes and other messages into UiText values that put off the string lookup
 * until a composable renders them, so state can hold localizable text without a Context.
 */
package com.example.myvpn

import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

/** A user-facing message: either resource id + format args, or raw text. */
sealed interface UiText {
    data class Res(@StringRes val id: Int, val args: List<Any> = emptyList()) : UiText
    data class Raw(val value: String) : UiText
}

/**
 * Res args are spread as format arguments; an empty list gives the plain resource string.
 */
@Composable
fun UiText.asString(): String = when (this) {
    is UiText.Res -> stringResource(id, *args.toTypedArray())
    is UiText.Raw -> value
}

/** The plural form for count, with count as its format argument. */
@Composable
fun pluralText(@PluralsRes id: Int, count: Int): String = pluralStringResource(id, count, count)

/**
 * Copies the varargs into a list, so a Res holds a list of arguments rather than an array.
 */
fun res(@StringRes id: Int, vararg args: Any): UiText = UiText.Res(id, args.toList())

// Backend reason codes that map to user-facing strings. Anything unknown falls back to the
// response's own message.
@StringRes
private fun reasonRes(reason: String?): Int? = when (reason) {
    "expired" -> R.string.err_expired
    "throttled" -> R.string.err_throttled
    "bad_response" -> R.string.err_bad_response
    "device_limit" -> R.string.err_device_limit
    "server_unreachable" -> R.string.err_server_unreachable
    "blocked" -> R.string.err_blocked
    "auth" -> R.string.err_session
    "quota" -> R.string.err_quota
    "key_in_use" -> R.string.err_key_in_use
    "no_subscription" -> R.string.no_subscription
    "no_server" -> R.string.err_no_server
    "country" -> R.string.err_country
    "network" -> R.string.err_network
    "bad_code" -> R.string.err_bad_code
    else -> null
}

/**
 * An unknown reason with a null message gives Raw of an empty string.
 */
fun ApiException.toUiText(): UiText = reasonRes(reason)?.let { UiText.Res(it) } ?: UiText.Raw(message ?: "")

fun AccessInfo.toUiText(): UiText {
    // Checks run in order: a known reason wins, then a non-empty message, then the no-subscription
    // string, so a null reason with message "" gives no_subscription.
    reasonRes(reason)?.let { return UiText.Res(it) }
    message?.takeIf { it.isNotEmpty() }?.let { return UiText.Raw(it) }
    return UiText.Res(R.string.no_subscription)
}
