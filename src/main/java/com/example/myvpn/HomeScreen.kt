/*
 * Draws the home screen of a VPN client in Compose: a top row with greeting and plan chip, a
 * connect orb with status text and a live session timer, an optional error line, the selected
 * country card and two stat cards. Data arrives in two ways: the `ui` snapshot passed in by the
 * caller, and the `status` and `connectedAt` flows collected from the view model. A tap on the orb
 * while disconnected goes through requestConnect. That function either connects at once or starts
 * the system VPN consent screen through prepareLauncher, whose result then calls vm.connect or
 * vm.onPermissionDenied.
 */
package com.example.myvpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(vm: MainViewModel, ui: UiState, onOpenCountries: () -> Unit, onOpenPlan: () -> Unit) {
    val ctx = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    // Collected with lifecycle awareness, so updates from these flows stop while the screen's
    // lifecycle is below STARTED.
    val status by vm.status.collectAsStateWithLifecycle()
    val connectedAt by vm.connectedAt.collectAsStateWithLifecycle()

    // Any result code other than RESULT_OK counts as a denial, including the user backing out of
    // the consent dialog.
    val prepareLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) vm.connect() else vm.onPermissionDenied()
    }

    val me = ui.me
    val sub = me?.subscription
    // A null `me` or null access makes `allowed == true` false, so the orb cannot start a
    // connection until the user record has loaded and allows access.
    val canConnect = me?.access?.allowed == true && ui.selected != null && !ui.busy && !ui.connecting
    // While ui.connecting is true, isOn is always false. Otherwise the orb is on when connected,
    // or when disconnected but every canConnect condition holds.
    val isOn = !ui.connecting && (status == ConnectionStatus.CONNECTED || (status == ConnectionStatus.DISCONNECTED && canConnect))

    // The branches run in order: a subscription gives "plan · N days", a loaded user without one
    // gives the inactive text, and no user yet gives an ellipsis.
    val planLine = when {
        sub != null -> "${sub.planName} · ${pluralText(R.plurals.days_count, daysLeft(sub.endsAt))}"
        me != null -> stringResource(R.string.plan_inactive)
        else -> "…"
    }

    ScreenColumn {

        // ── User / Top ───────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Avatar(ui.userName)
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                AppText(stringResource(R.string.greeting), fontSize = 13.sp, color = Aurora.TextSecondary, maxLines = 1)
                // A blank name, including one made only of spaces, falls back to the app name.
                AppText(
                    ui.userName.ifBlank { stringResource(R.string.app_name) },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            PlanChip(text = planLine, onClick = onOpenPlan)
        }

        // ── Connect orb ──────────────────────────────────────
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Taps are ignored in any status other than DISCONNECTED or CONNECTED, for example
            // while CONNECTING.
            ConnectOrb(status = status, on = isOn, busy = ui.connecting, onClick = {
                if (status == ConnectionStatus.DISCONNECTED) requestConnect(ctx, prepareLauncher, vm)
                else if (status == ConnectionStatus.CONNECTED) vm.disconnect()
            })

            // The three `when` blocks share the same order. CONNECTED wins first, then CONNECTING
            // or a connect in flight, and anything else falls to the disconnected strings. Title,
            // dot colour and subtitle therefore always agree.
            val statusTitle = when {
                status == ConnectionStatus.CONNECTED -> R.string.status_connected
                status == ConnectionStatus.CONNECTING || ui.connecting -> R.string.status_connecting
                else -> R.string.status_disconnected
            }
            val statusColor = when {
                status == ConnectionStatus.CONNECTED -> Aurora.Cyan
                status == ConnectionStatus.CONNECTING || ui.connecting -> Aurora.Violet
                else -> Aurora.TextMuted
            }
            val statusSub = when {
                status == ConnectionStatus.CONNECTED -> R.string.sub_protected
                status == ConnectionStatus.CONNECTING || ui.connecting -> R.string.sub_connecting
                else -> R.string.sub_unprotected
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(statusColor))
                AppText(stringResource(statusTitle), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            }
            // A connectedAt of 0 or less is treated as "no start time", so no timer is drawn even
            // when connected.
            if (status == ConnectionStatus.CONNECTED && connectedAt > 0L) {
                SessionTimer(connectedAt)
            }
            AppText(stringResource(statusSub), fontSize = 14.sp, color = Aurora.TextSecondary, textAlign = TextAlign.Center)
        }

        // The error line takes up no space unless a message is set.
        ui.message?.let { msg ->
            AppText(
                msg.asString(),
                fontSize = 14.sp,
                color = Aurora.Danger,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // ── Current country ──────────────────────────────────
        val currentCountry = ui.countries.firstOrNull { it.code == ui.selected }
        GlassCard(modifier = Modifier.fillMaxWidth(), onClick = onOpenCountries) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // "--" is shown both when nothing is selected and when the selected code is
                // missing from ui.countries.
                CountryBadge(code = currentCountry?.code ?: "--")
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    AppText(stringResource(R.string.current_country), fontSize = 12.sp, color = Aurora.TextMuted)
                    // Shows the loading text until a country matching the selection exists in the
                    // list.
                    AppText(
                        currentCountry?.let { countryDisplayName(it.code, it.name, locale) }
                            ?: stringResource(R.string.loading),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
                AppIcon(
                    R.drawable.ic_chevron,
                    tint = Aurora.TextSecondary,
                    size = 22.dp,
                    autoMirrored = true,
                )
            }
        }

        // ── Stats ────────────────────────────────────────────
        val trafficLabel = sub?.let { formatBytes(it.usedBytes) } ?: "—"
        // Both the user and the subscription are needed here, because the count comes from one and
        // the limit from the other.
        val devicesLabel = if (me != null && sub != null) "${me.deviceCount} / ${sub.maxDevices}" else "—"

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row's width evenly between the two cards.
            StatCard(stringResource(R.string.stat_traffic), trafficLabel, Modifier.weight(1f))
            StatCard(stringResource(R.string.stat_devices), devicesLabel, Modifier.weight(1f))
        }
    }
}

@Composable
private fun PlanChip(text: String, onClick: () -> Unit) {
    // One shape is shared by clip and border, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(22.dp)
    // The minimum height of 44 dp keeps the chip a usable touch target. Because clickable comes
    // after clip, the ripple stays inside the rounded shape.
    Row(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(Aurora.Surface)
            .border(1.dp, Aurora.Border, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(Aurora.Cyan))
        AppText(text, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

@Composable
private fun SessionTimer(since: Long) {
    // Keyed on `since`, so the ticking coroutine restarts when a new session start arrives. It is
    // cancelled when the timer leaves composition, which ends the endless loop.
    val now by produceState(initialValue = System.currentTimeMillis(), since) {
        while (true) { value = System.currentTimeMillis(); delay(1000) }
    }
    // Elapsed time is passed in whole seconds. For example, since = 10_000 and now = 75_500 give
    // 65_500 ms, and integer division turns that into 65.
    AppText(
        formatDuration((now - since) / 1000),
        fontSize = 34.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 1.sp,
    )
}

// Asks for VPN permission first if the system has not granted it yet.
private fun requestConnect(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    vm: MainViewModel,
) {
    // prepare returns null when this app already holds VPN consent. Otherwise it returns the
    // Intent for the system consent screen, whose outcome arrives in the launcher callback set up
    // in HomeScreen.
    val prepare = VpnService.prepare(context)
    if (prepare != null) launcher.launch(prepare) else vm.connect()
}
