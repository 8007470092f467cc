/*
 * Lists the four tabs, each pairing a string resource label with a drawable icon id.
 */
package com.example.myvpn

enum class Tab(val label: Int, val icon: Int) {
    HOME(R.string.nav_home, R.drawable.ic_power),
    COUNTRIES(R.string.nav_countries, R.drawable.ic_globe),
    PLAN(R.string.nav_plan, R.drawable.ic_card),
    SETTINGS(R.string.nav_settings, R.drawable.ic_sliders)
}
