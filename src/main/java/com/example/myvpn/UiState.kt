/*
 * Immutable screen snapshot; every field except loggedIn has an empty, null or false default.
 */
package com.example.myvpn

data class UiState(
    val loggedIn: Boolean,
    val userName: String = "",
    val busy: Boolean = false,
    val connecting: Boolean = false,
    val me: MeInfo? = null,
    val countries: List<CountryItem> = emptyList(),
    val selected: String? = null,
    val message: UiText? = null,
)
