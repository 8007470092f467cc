/*
 * Turns a server connect response and the device's private key into WireGuard-format config text
 * with an [Interface] section and a [Peer] section.
 */
package com.example.myvpn

object ConfigBuilder {
    /**
     * Obfuscation berilgan bo'lsa AmneziaWG parametrlari qo'shiladi,
     * `null` bo'lsa standart WireGuard konfiguratsiyasi.
     */
    fun build(privateKey: String, info: ConnectInfo): String = buildString {
        appendLine("[Interface]")
        // Every server-supplied string passes through value(), so a line break cannot slip an
        // extra line or key into the config.
        appendLine("PrivateKey = ${value(privateKey)}")
        appendLine("Address = ${value(info.address)}")
        appendLine("DNS = ${value(info.dns)}")
        appendLine("MTU = ${info.mtu}")
        // AmneziaWG obfuscation parametrlari
        info.obfuscation?.let { o ->
            appendLine("Jc = ${o.jc}")
            appendLine("Jmin = ${o.jmin}")
            appendLine("Jmax = ${o.jmax}")
            appendLine("S1 = ${o.s1}")
            appendLine("S2 = ${o.s2}")
            appendLine("H1 = ${o.h1}")
            appendLine("H2 = ${o.h2}")
            appendLine("H3 = ${o.h3}")
            appendLine("H4 = ${o.h4}")
        }
        appendLine()
        appendLine("[Peer]")
        appendLine("PublicKey = ${value(info.serverPublicKey)}")
        appendLine("Endpoint = ${value(info.endpoint)}")
        // Routes all IPv4 and IPv6 traffic through the tunnel, with a keepalive every 25 seconds.
        appendLine("AllowedIPs = 0.0.0.0/0, ::/0")
        appendLine("PersistentKeepalive = 25")
    }

    // Qiymatda yangi qator belgilari bo'lmasligini tekshiradi.
    private fun value(v: String): String {
        // Throws IllegalArgumentException, which aborts build() before any config is returned.
        require(v.none { it == '\n' || it == '\r' }) { "Server javobida noto'g'ri belgi" }
        return v
    }
}
