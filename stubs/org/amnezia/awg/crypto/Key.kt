/*
 * Stand-in for the AmneziaWG library's key type, which no registry here serves: 32 key bytes
 * that print as Base64.
 */
package org.amnezia.awg.crypto

import java.util.Base64

class Key(private val bytes: ByteArray) {
    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)
}
