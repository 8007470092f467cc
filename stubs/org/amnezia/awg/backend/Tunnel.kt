/*
 * Stand-in for the AmneziaWG library's tunnel callback interface, which no registry here serves.
 */
package org.amnezia.awg.backend

interface Tunnel {
    enum class State { UP, DOWN }

    fun getName(): String
    fun onStateChange(newState: State)
    fun isIpv4ResolutionPreferred(): Boolean
    fun isMetered(): Boolean
}
