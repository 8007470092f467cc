/*
 * The app's language: the dialog that picks Uzbek, Russian or English for this app alone, and the
 * label of the language in force. The pick goes through AppCompatDelegate, which recreates the
 * activity in the new locale.
 */
package com.example.myvpn

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.os.LocaleListCompat

// Each language by its own name; the app's strings exist in these three.
private val languages = listOf("uz" to "O'zbekcha", "ru" to "Русский", "en" to "English")

/** The language the screens are shown in; any other locale falls back to English strings. */
@Composable
fun currentLanguageLabel(): String {
    val tag = LocalConfiguration.current.locales[0].language
    return (languages.firstOrNull { it.first == tag } ?: languages.last()).second
}

@Composable
fun LanguageDialog(onDismiss: () -> Unit) {
    val current = currentLanguageLabel()
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Aurora.Surface).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AppText(stringResource(R.string.language), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            languages.forEach { (tag, label) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(role = Role.RadioButton) {
                            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
                            onDismiss()
                        }
                        .padding(horizontal = 12.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppText(label, Modifier.weight(1f), fontSize = 16.sp, maxLines = 1)
                    if (label == current) AppIcon(R.drawable.ic_check, tint = Aurora.Cyan, size = 18.dp)
                }
            }
        }
    }
}
