/*
 * Stand-in for the AmneziaWG library's GoBackend, the device's tunnel driver, which no registry
 * here serves and which needs a device. It moves no packets: it keeps in memory which tunnels are
 * up, with their configs, for the whole process as a device would, and tells each tunnel of its
 * changes. Configs carry no scripts here, so the handler's hooks get empty lists.
 */
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

class GoBackend(context: Context, private val handler: TunnelActionHandler) {

    val runningTunnelNames: Set<String> get() = synchronized(up) { up.keys.toSet() }

    fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel.getName() in runningTunnelNames) Tunnel.State.UP else Tunnel.State.DOWN

    /** The config a running tunnel came up with, or null while it is down. */
    fun getConfig(name: String): Config? = synchronized(up) { up[name] }

    /** UP needs a config and replaces the one of a tunnel already up; DOWN drops it. */
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        synchronized(up) {
            if (state == Tunnel.State.UP) {
                requireNotNull(config) { "A tunnel needs a config to come up" }
                handler.runPreUp(mutableListOf())
                up[tunnel.getName()] = config
                handler.runPostUp(mutableListOf())
            } else {
                handler.runPreDown(mutableListOf())
                up.remove(tunnel.getName())
                handler.runPostDown(mutableListOf())
            }
        }
        tunnel.onStateChange(state)
        return state
    }

    private companion object {
        val up = mutableMapOf<String, Config>()
    }
}
