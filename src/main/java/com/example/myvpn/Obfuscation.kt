/*
 * Holds nine Long values, compared and copied by value as a data class.
 */
package com.example.myvpn

data class Obfuscation(
    val jc: Long,
    val jmin: Long,
    val jmax: Long,
    val s1: Long,
    val s2: Long,
    val h1: Long,
    val h2: Long,
    val h3: Long,
    val h4: Long
)
