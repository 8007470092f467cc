package com.example.myvpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Builds the country picker from ui.countries by pairing each entry with its localized display
 * name, filtering by the search text, and splitting the result into an "available" section and a
 * "soon" section, each kept in the original list order.
 */
@Composable
fun CountriesScreen(vm: MainViewModel, ui: UiState, onPicked: () -> Unit) {
    // Collected with the lifecycle so the screen recomposes whenever the connection status
    // changes.
    val status by vm.status.collectAsStateWithLifecycle()
    // The first configured locale is used for the country titles, so both display and search
    // follow the device language.
    val locale = LocalConfiguration.current.locales[0]

    // rememberSaveable keeps the typed query across configuration changes such as rotation.
    var query by rememberSaveable { mutableStateOf("") }

    // Rows stay disabled while a connection is in progress, whether the view model status or the
    // UI state reports it.
    val baseEnabled = status != ConnectionStatus.CONNECTING && !ui.connecting

    // The selection is handed to the view model before onPicked runs, so the caller acts after the
    // choice is recorded.
    fun pick(code: String) {
        vm.selectCountry(code)
        onPicked()
    }

    // Each title is computed once per recomposition, and the same string is both shown and
    // searched.
    val rows = ui.countries.map { it to countryDisplayName(it.code, it.name, locale) }
    // The query is trimmed, so a whitespace-only query shows every country. For example, " de "
    // becomes "de" and matches a code "DE" or any title containing "de", ignoring case.
    val q = query.trim()
    val filtered = if (q.isEmpty()) rows else rows.filter { (c, title) ->
        title.contains(q, ignoreCase = true) || c.code.contains(q, ignoreCase = true)
    }
    // The two filters split filtered exactly in two. Each country appears in just one section,
    // decided by its available flag.
    val available = filtered.filter { it.first.available }
    val soon = filtered.filter { !it.first.available }

    ScreenColumn {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            ScreenTitle(stringResource(R.string.countries_title), Modifier.weight(1f))
            // The refresh button is disabled while ui.busy is set, and its label turns muted to
            // match.
            Box(
                Modifier
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .clickable(enabled = !ui.busy, role = Role.Button) { vm.refresh() }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                AppText(
                    stringResource(R.string.refresh),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = if (ui.busy) Aurora.TextMuted else Aurora.Cyan,
                    maxLines = 1,
                )
            }
        }

        // The query state lives here. Each keystroke updates query, and the recomposition that
        // follows reruns the filtering above.
        SearchField(query, { query = it })

        // The empty message also appears when ui.countries itself is empty.
        if (filtered.isEmpty()) {
            AppText(
                stringResource(R.string.countries_empty),
                fontSize = 15.sp, color = Aurora.TextSecondary,
            )
        }

        if (available.isNotEmpty()) {
            SectionLabel(stringResource(R.string.section_available))
            available.forEach { (c, title) ->
                val note = if (!c.allowed) stringResource(R.string.country_not_in_plan) else null
                CountryRow(
                    code = c.code,
                    title = title,
                    selected = c.code == ui.selected,
                    rowEnabled = c.usable && baseEnabled,
                    note = note,
                ) { pick(c.code) }
            }
        }
        // Upcoming countries are shown but can never be chosen: they are never selected, never
        // enabled, and have a no-op click handler.
        if (soon.isNotEmpty()) {
            SectionLabel(stringResource(R.string.section_soon))
            soon.forEach { (c, title) ->
                CountryRow(
                    code = c.code, title = title,
                    selected = false, rowEnabled = false,
                    note = stringResource(R.string.country_soon),
                ) { }
            }
        }
    }
}

/** Поисковая строка: поле с лупой. Вводимый текст фильтрует список стран. */
@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        textStyle = TextStyle(color = Aurora.Text, fontSize = 15.sp),
        cursorBrush = SolidColor(Aurora.Cyan),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { field ->
            val shape = RoundedCornerShape(26.dp)
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clip(shape)
                    .background(Aurora.Surface)
                    .border(1.dp, Aurora.Border, shape)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AppIcon(R.drawable.ic_search, tint = Aurora.TextSecondary, size = 20.dp)
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder sits behind the input in the same Box and shows only while
                    // the query is empty. field() must still be called, or typed text would not
                    // render.
                    if (query.isEmpty()) {
                        AppText(stringResource(R.string.search_country), fontSize = 15.sp, color = Aurora.TextMuted, maxLines = 1)
                    }
                    field()
                }
            }
        },
    )
}

@Composable
private fun CountryRow(
    code: String,
    title: String,
    selected: Boolean,
    rowEnabled: Boolean,
    note: String?,
    onClick: () -> Unit,
) {
    // One shape is shared by clip and border so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(20.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                when {
                    selected -> Aurora.CyanSoft
                    rowEnabled -> Aurora.Surface
                    else -> Aurora.SurfaceDim
                }
            )
            .border(
                1.dp,
                if (selected) Aurora.Cyan.copy(alpha = 0.5f) else Aurora.Border,
                shape,
            )
            .clickable(enabled = rowEnabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Badge and title count as active when the row is enabled or selected, so the chosen
        // country stays prominent while a connection disables the list.
        CountryBadge(code, available = rowEnabled || selected)
        AppText(
            title,
            modifier = Modifier.weight(1f),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (rowEnabled || selected) Aurora.Text else Aurora.TextSecondary,
            maxLines = 1,
        )
        // The check mark takes priority over the note, so a selected country outside the plan
        // shows only the check.
        when {
            selected -> Box(
                Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Aurora.Cyan),
                contentAlignment = Alignment.Center,
            ) { AppIcon(R.drawable.ic_check, tint = Aurora.Bg, size = 16.dp) }
            note != null -> Box(
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, Aurora.BorderStrong, RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) { AppText(note, fontSize = 12.sp, color = Aurora.TextSecondary, maxLines = 1) }
        }
    }
}
