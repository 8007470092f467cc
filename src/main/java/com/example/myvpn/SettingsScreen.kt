/*
 * Renders the settings page from two sources: the view model's status flow, collected with
 * lifecycle awareness, and the UiState passed in by the caller. It shows a profile card, a card
 * that opens the language dialog, a fixed auto row and a logout button wired to the view model.
 * The only local state is the dialog flag.
 */
package com.example.myvpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun SettingsScreen(vm: MainViewModel, ui: UiState) {
    val status by vm.status.collectAsStateWithLifecycle()
    // Saveable, so an open language dialog stays open after rotation or activity recreation.
    var showLanguage by rememberSaveable { mutableStateOf(false) }
    // Logout is disabled while the status flow reports CONNECTING or the UiState flags a
    // connection in progress; either one alone is enough.
    val enabled = status != ConnectionStatus.CONNECTING && !ui.connecting

    ScreenColumn {
        ScreenTitle(stringResource(R.string.settings_title))

        GlassCard(Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Avatar(ui.userName, 48.dp)
                // A blank name, including one of only spaces, falls back to the app name, while
                // the avatar still gets the raw value.
                AppText(ui.userName.ifBlank { stringResource(R.string.app_name) }, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }

        // Tapping the card only sets the flag; the dialog is drawn outside the column, after it.
        GlassCard(Modifier.fillMaxWidth(), onClick = { showLanguage = true }) {
            NavRow(Icons.Default.Language, stringResource(R.string.language))
        }

        GlassCard(Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(painterResource(R.drawable.ic_bolt), null, tint = Aurora.TextSecondary, modifier = Modifier.size(18.dp))
                AppText(stringResource(R.string.auto_title), Modifier.padding(start = 14.dp).weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
        }

        // The function reference sends the tap straight to the view model, with no confirmation
        // step.
        OutlineButton(
            stringResource(R.string.logout),
            onClick = vm::logout,
            enabled = enabled
        )
    }

    // Dismissing clears the flag, which removes the dialog on the next recomposition.
    if (showLanguage) {
        LanguageDialog(onDismiss = { showLanguage = false })
    }
}
