/*
 * Pairs a private key string with its public key as one value.
 */
package com.example.myvpn

data class StoredKeys(val privateKey: String, val publicKey: String)
