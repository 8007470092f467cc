/*
 * Brings one fixed-name tunnel up and down through a GoBackend and publishes its state as flows.
 * The starting status comes from whether the backend already lists that tunnel as running. Every
 * later change goes through setStatus, which keeps the connected-at time in step. Changes can come
 * from connect, from disconnect, or from the backend's onStateChange callback. Backend calls run
 * on the IO dispatcher, and the script hooks do nothing.
 */
package com.example.myvpn

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.TunnelActionHandler
import org.amnezia.awg.config.Config

/**
 * Connects/disconnects the tunnel via the amneziawg GoBackend.
 *
 * The tunnel is driven from the parsed [Config] object; the pre/post up/down
 * scripts of the config are ignored.
 */
class VpnController(context: Context) {

    private val backend = GoBackend(context.applicationContext, object : TunnelActionHandler {
        override fun runPreUp(scripts: MutableCollection<String>) = Unit
        override fun runPostUp(scripts: MutableCollection<String>) = Unit
        override fun runPreDown(scripts: MutableCollection<String>) = Unit
        override fun runPostDown(scripts: MutableCollection<String>) = Unit
    })

    /**
     * readInitialStatus reads backend during construction, so backend must stay declared above
     * this property, because initializers run in order.
     */
    private val _status = MutableStateFlow(readInitialStatus())
    val status: StateFlow<ConnectionStatus> = _status.asStateFlow()

    /** Wall-clock time (System.currentTimeMillis) the session came up, or 0 when down. */
    private val _connectedAt = MutableStateFlow(
        if (_status.value == ConnectionStatus.CONNECTED) System.currentTimeMillis() else 0L
    )
    val connectedAt: StateFlow<Long> = _connectedAt.asStateFlow()

    private fun setStatus(newStatus: ConnectionStatus) {
        when (newStatus) {
            // The time is stamped only on entering CONNECTED, or when no time is set yet, so a
            // repeated UP callback keeps the original start time.
            ConnectionStatus.CONNECTED ->
                if (_status.value != ConnectionStatus.CONNECTED || _connectedAt.value == 0L) {
                    _connectedAt.value = System.currentTimeMillis()
                }
            ConnectionStatus.DISCONNECTED -> _connectedAt.value = 0L
            // CONNECTING leaves the timestamp alone, so a reconnect attempt still shows the
            // previous start time until the outcome is known.
            ConnectionStatus.CONNECTING -> Unit
        }
        // The timestamp is written before the status, so a collector reacting to status already
        // sees the matching connectedAt.
        _status.value = newStatus
    }

    private val tunnel = object : Tunnel {
        override fun getName() = TUNNEL_NAME
        override fun onStateChange(newState: Tunnel.State) {
            // Every state other than UP is reported as DISCONNECTED.
            setStatus(if (newState == Tunnel.State.UP) ConnectionStatus.CONNECTED else ConnectionStatus.DISCONNECTED)
        }
        override fun isIpv4ResolutionPreferred() = false
        override fun isMetered() = false
    }

    private fun readInitialStatus(): ConnectionStatus =
        if (TUNNEL_NAME in backend.runningTunnelNames) ConnectionStatus.CONNECTED
        else ConnectionStatus.DISCONNECTED

    suspend fun connect(configText: String): Result<Unit> = withContext(Dispatchers.IO) {
        // CONNECTING is published before parsing, so even a malformed config passes through
        // onFailure, which replaces it.
        setStatus(ConnectionStatus.CONNECTING)
        runCatching {
            val config = configText.byteInputStream().use { Config.parse(it) }
            // The state that setState returns becomes the success value, and anything other than
            // UP is reported as DISCONNECTED.
            backend.setState(tunnel, Tunnel.State.UP, config)
        }.onSuccess { state ->
            setStatus(if (state == Tunnel.State.UP) ConnectionStatus.CONNECTED else ConnectionStatus.DISCONNECTED)
        }.onFailure {
            // Re-read the real tunnel state instead of assuming it is down.
            setStatus(actualStatus())
        }
            .map { Unit }
    }

    /**
     * Best-effort current tunnel state, never throwing; if backend.getState() fails,
     * this falls back to DISCONNECTED.
     */
    private fun actualStatus(): ConnectionStatus =
        if (runCatching { backend.getState(tunnel) }.getOrNull() == Tunnel.State.UP)
            ConnectionStatus.CONNECTED else ConnectionStatus.DISCONNECTED

    suspend fun disconnect(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // If this throws, the status is left unchanged and the error is returned only inside
            // the Result.
            backend.setState(tunnel, Tunnel.State.DOWN, null)
        }.onSuccess {
            setStatus(ConnectionStatus.DISCONNECTED)
        }.map { Unit }
    }

    private companion object {
        const val TUNNEL_NAME = "myvpn"
    }
}
