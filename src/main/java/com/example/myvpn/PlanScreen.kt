/*
 * Shows the subscription: plan name and days left, traffic used of the quota and devices in use of
 * the limit, and why access is refused while it is. Without a subscription it says so.
 */
package com.example.myvpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PlanScreen(state: UiState) {
    val me = state.me
    val sub = me?.subscription

    ScreenColumn {
        ScreenTitle(stringResource(R.string.plan_title))

        GlassCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Until the user record loads there is nothing to tell, so the loading text stands.
                when {
                    sub != null -> {
                        AppText(sub.planName, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        AppText(pluralText(R.plurals.days_count, daysLeft(sub.endsAt)), color = Aurora.Cyan)
                    }
                    me != null -> {
                        AppText(stringResource(R.string.plan_inactive), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                        AppText(stringResource(R.string.no_subscription), color = Aurora.TextSecondary)
                    }
                    else -> AppText(stringResource(R.string.loading), color = Aurora.TextSecondary)
                }
            }
        }

        if (me != null && sub != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                StatCard(stringResource(R.string.stat_traffic), "${formatBytes(sub.usedBytes)} / ${formatBytes(sub.quotaBytes)}", Modifier.weight(1f))
                StatCard(stringResource(R.string.stat_devices), "${me.deviceCount} / ${sub.maxDevices}", Modifier.weight(1f))
            }
            if (!me.access.allowed) {
                AppText(me.access.toUiText().asString(), fontSize = 14.sp, color = Aurora.Danger)
            }
        }
    }
}
