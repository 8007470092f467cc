/*
 * Creates a fresh key pair and returns both keys Base64-encoded as StoredKeys.
 */
package com.example.myvpn

import org.amnezia.awg.crypto.KeyPair

object WgKeys {
    fun generate(): StoredKeys {
        val kp = KeyPair()
        return StoredKeys(kp.privateKey.toBase64(), kp.publicKey.toBase64())
    }
}
