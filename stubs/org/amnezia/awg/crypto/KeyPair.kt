/*
 * Stand-in for the AmneziaWG library's key pair, which no registry here serves: a fresh random
 * Curve25519 private key and its public key, computed by BouncyCastle's X25519.
 */
package org.amnezia.awg.crypto

import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519

class KeyPair {
    val privateKey: Key
    val publicKey: Key

    init {
        val private = ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(SecureRandom(), it) }
        val public = ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(private, 0, it, 0) }
        privateKey = Key(private)
        publicKey = Key(public)
    }
}
