/*
 * Turns user actions (login, refresh, country pick, connect, disconnect, logout) into API calls,
 * store writes and tunnel controller calls, and publishes everything except tunnel status as one
 * UiState flow. Status and connect time come straight from the controller, while _ui is seeded
 * from the store's cache so a logged-in user sees data before any network reply. Each action first
 * checks status and the busy or connecting flags, so overlapping requests are dropped rather than
 * queued. API failures go through onApiError, which wipes local state on an expired session; other
 * failures go through showError.
 */
package com.example.myvpn

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws ClassCastException unless the running Application is a VpnApp.
     */
    private val controller = (app as VpnApp).controller
    private val store = AppStore(app)
    /**
     * The token is supplied as a lambda reading store.token when invoked, not a value captured
     * here, so it can reflect later login and clear calls. The system property myvpn.api points
     * it at another server, such as the API stand-in.
     */
    private val api = ApiClient(System.getProperty("myvpn.api", "https://vpn-api.example")) { store.token }

    /** Live tunnel state from the controller. */
    val status: StateFlow<ConnectionStatus> = controller.status
    /** When the tunnel came up, as reported by the controller. */
    val connectedAt: StateFlow<Long> = controller.connectedAt

    /**
     * initialState reads store and api during construction, so both must stay declared above this
     * property or they are still null when it runs.
     */
    private val _ui = MutableStateFlow(initialState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Kept only so refresh can tell whether an earlier refresh is still running.
     */
    private var refreshJob: Job? = null

    /** While logged in, pull fresh data and keep any message that is shown. */
    fun onResume() {
        if (_ui.value.loggedIn) refresh(clearMessage = false)
    }

    /** Exchange the entered code for a session token. */
    fun login(code: String) {
        // Drops repeat taps while a login is in flight.
        if (_ui.value.busy) return
        if (code.isBlank()) {
            _ui.update { it.copy(message = res(R.string.error_no_code)) }
            return
        }
        _ui.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            try {
                val result = api.auth(code.trim())
                store.token = result.token
                store.userName = result.userName
                _ui.update { it.copy(loggedIn = true, userName = result.userName, busy = false) }
                // Called with the default, so the successful login also clears any leftover
                // message.
                refresh()
            } catch (e: ApiException) {
                _ui.update { it.copy(busy = false, message = e.toUiText()) }
            }
        }
    }

    /**
     * Fetch the user info and the server list concurrently. [clearMessage]
     * drops any shown message; false keeps it visible.
     */
    fun refresh(clearMessage: Boolean = true) {
        // A call made while a refresh is active is ignored, not queued, so its clearMessage choice
        // is lost.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            try {
                // Fetch user data and servers in parallel.
                val (me, countries) = coroutineScope {
                    // Each call gets a lambda that saves what it receives into the store's cache,
                    // which initialState reads on the next launch.
                    val meJob = async { api.me { store.cachedMe = it } }
                    val serversJob = async { api.servers { store.cachedServers = it } }
                    meJob.await() to serversJob.await()
                }
                _ui.update { ui ->
                    ui.copy(
                        me = me,
                        userName = me.userName,
                        countries = countries,
                        selected = pickSelection(countries, ui.selected),
                        busy = false,
                        message = if (clearMessage) null else ui.message,
                    )
                }
            } catch (e: ApiException) {
                onApiError(e)
            }
        }
    }

    /** Pick a country; if we're already connected to another one, switch live. */
    fun selectCountry(code: String) {
        // Picks are ignored while any tunnel change is in progress, so two switches never overlap.
        if (status.value == ConnectionStatus.CONNECTING || _ui.value.connecting) return
        val country = _ui.value.countries.find { it.code == code } ?: return
        if (!country.usable) return

        val previous = _ui.value.selected
        // The choice is saved before any switch; revertSelection undoes this if the switch fails.
        store.country = code
        _ui.update { it.copy(selected = code, message = null) }

        // Only re-point a live tunnel at a different server; picking the
        // current country or picking one while disconnected just saves it.
        if (status.value == ConnectionStatus.CONNECTED && code != previous) switchTo(code, previous)
    }

    /**
     * Re-point the live tunnel at another country with the stored keypair,
     * restoring the previous selection if that fails.
     */
    private fun switchTo(code: String, previous: String?) {
        _ui.update { it.copy(connecting = true) }
        viewModelScope.launch {
            try {
                val keys = store.keys() ?: WgKeys.generate().also { store.saveKeys(it) }
                val connect = api.connect(code, keys.publicKey, deviceName())
                store.deviceId = connect.deviceId
                val config = ConfigBuilder.build(keys.privateKey, connect)
                // The old selection is restored only if the tunnel is still CONNECTED, keeping the
                // shown country in line with the live tunnel; if the tunnel went down, the new
                // pick stays.
                controller.connect(config).onFailure { e ->
                    if (status.value == ConnectionStatus.CONNECTED) revertSelection(previous)
                    showError(e)
                }
                _ui.update { it.copy(connecting = false) }
            } catch (e: ApiException) {
                revertSelection(previous)
                onApiError(e)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                revertSelection(previous)
                showError(e)
            }
        }
    }

    private fun revertSelection(previous: String?) {
        store.country = previous
        _ui.update { it.copy(selected = previous) }
    }

    /** Connect button: get a config for the selected country and start the tunnel. */
    fun connect() {
        // Connecting is only allowed from DISCONNECTED; CONNECTED and CONNECTING both return here.
        if (status.value != ConnectionStatus.DISCONNECTED || _ui.value.connecting) return
        val country = _ui.value.selected
        // selected is null when pickSelection found no usable country.
        if (country == null) {
            _ui.update { it.copy(message = res(R.string.error_no_country)) }
            return
        }
        _ui.update { it.copy(connecting = true, message = null) }
        viewModelScope.launch {
            try {
                // Reuse the stored keypair; generate and save one on first use.
                val keys = store.keys() ?: WgKeys.generate().also { store.saveKeys(it) }
                val connect = api.connect(country, keys.publicKey, deviceName())
                store.deviceId = connect.deviceId
                val config = ConfigBuilder.build(keys.privateKey, connect)
                controller.connect(config).onFailure { e -> showError(e) }
                _ui.update { it.copy(connecting = false) }
            } catch (e: ApiException) {
                onApiError(e)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError(e)
            }
        }
    }

    /** Disconnect button: tear the tunnel down. */
    fun disconnect() {
        if (status.value != ConnectionStatus.CONNECTED || _ui.value.connecting) return
        // No connecting flag is set here; the screen follows the controller's status flow instead.
        viewModelScope.launch { controller.disconnect().onFailure { showError(it) } }
    }

    /** The Android VPN-consent dialog was declined. */
    fun onPermissionDenied() {
        _ui.update { it.copy(message = res(R.string.error_permission)) }
    }

    /**
     * Log out: stop the tunnel, drop the device server-side, delete the
     * server-side session and wipe the local state. The local wipe happens
     * even when the server calls fail.
     */
    fun logout() {
        // Logout waits until no connect or switch is in progress.
        if (status.value == ConnectionStatus.CONNECTING || _ui.value.connecting) return
        viewModelScope.launch {
            if (status.value == ConnectionStatus.CONNECTED) controller.disconnect()
            try {
                val deviceId = store.deviceId
                // Only a positive deviceId is deleted, so a zero or negative id skips the server
                // call.
                if (deviceId > 0) api.deleteDevice(deviceId)
            } catch (e: ApiException) {
                // Device deletion failed; still delete the session and wipe locally below.
            }
            try {
                api.logout()
            } catch (e: ApiException) {
                // Server-side cleanup is best-effort.
            }
            // Reached whether or not the device or session calls threw an ApiException.
            localLogout(message = null)
        }
    }

    private fun onApiError(e: ApiException) {
        // On an expired session the message is passed through, so it is still shown on the
        // logged-out screen.
        if (e.isSessionExpired) localLogout(message = e.toUiText())
        else _ui.update { it.copy(busy = false, connecting = false, message = e.toUiText()) }
    }

    private fun localLogout(message: UiText?) {
        store.clear()
        // Assigns a fresh state instead of copying, dropping countries, selection and user data.
        _ui.value = UiState(loggedIn = false, message = message)
    }

    /** Seed the screen from the offline cache so it renders before the network. */
    private fun initialState(): UiState {
        // Without a token nothing cached is read and the login screen is shown.
        if (store.token == null) return UiState(loggedIn = false)
        val me = api.cachedMe(store.cachedMe)
        val countries = api.cachedServers(store.cachedServers).orEmpty()
        return UiState(
            loggedIn = true,
            userName = me?.userName ?: store.userName,
            me = me,
            countries = countries,
            selected = if (countries.isEmpty()) store.country else pickSelection(countries, store.country),
        )
    }

    /** Keep the current/saved selection if it is still usable, otherwise pick the first usable one. */
    private fun pickSelection(countries: List<CountryItem>, current: String?): String? =
        countries.firstOrNull { it.code == current && it.usable }?.code
            ?: countries.firstOrNull { it.usable }?.code

    /** Show the underlying failure reason inside the generic error message. */
    private fun showError(error: Throwable) {
        // Uses the exception's own message, then its cause's, then the class name, so the reason
        // is never empty.
        val reason = error.message ?: error.cause?.message ?: error.javaClass.simpleName
        _ui.update { it.copy(busy = false, connecting = false, message = res(R.string.error_generic, reason)) }
    }

    /**
     * For example, a blank manufacturer and model give a space that trims to empty and falls back
     * to Android; longer names are cut to 40 characters.
     */
    private fun deviceName(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(40).ifBlank { "Android" }
}
