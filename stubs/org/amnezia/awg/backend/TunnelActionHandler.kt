/*
 * Stand-in for the AmneziaWG library's hook for a config's up/down scripts, which no registry here
 * serves.
 */
package org.amnezia.awg.backend

interface TunnelActionHandler {
    fun runPreUp(scripts: MutableCollection<String>)
    fun runPostUp(scripts: MutableCollection<String>)
    fun runPreDown(scripts: MutableCollection<String>)
    fun runPostDown(scripts: MutableCollection<String>)
}
