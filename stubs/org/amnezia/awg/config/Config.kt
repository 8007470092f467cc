/*
 * Stand-in for the AmneziaWG library's tunnel config, which no registry here serves. parse reads
 * the [Interface] and [Peer] text that ConfigBuilder writes into key/value sections and throws
 * IllegalArgumentException on malformed text.
 */
package org.amnezia.awg.config

import java.io.InputStream

class Config private constructor(
    val interfaceSection: Map<String, String>,
    val peers: List<Map<String, String>>,
) {
    companion object {
        /**
         * Bad text fails here with IllegalArgumentException, whereas the library's Config.parse
         * throws BadConfigException. Values also stay raw strings instead of typed fields.
         */
        @JvmStatic
        fun parse(stream: InputStream): Config {
            var section: MutableMap<String, String>? = null
            val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
            stream.bufferedReader().lineSequence().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
                if (line.startsWith("[")) {
                    val name = line.removeSurrounding("[", "]")
                    require(name == "Interface" || name == "Peer") { "Unknown section $line" }
                    section = mutableMapOf<String, String>().also { sections += name to it }
                } else {
                    val current = requireNotNull(section) { "Line outside a section: $line" }
                    require('=' in line) { "Line without '=': $line" }
                    current[line.substringBefore('=').trim()] = line.substringAfter('=').trim()
                }
            }
            val iface = requireNotNull(sections.firstOrNull { it.first == "Interface" }?.second) { "No [Interface] section" }
            require(!iface["PrivateKey"].isNullOrEmpty()) { "Interface has no PrivateKey" }
            val peers = sections.filter { it.first == "Peer" }.map { it.second }
            require(peers.all { !it["PublicKey"].isNullOrEmpty() }) { "Peer has no PublicKey" }
            return Config(iface, peers)
        }
    }
}
