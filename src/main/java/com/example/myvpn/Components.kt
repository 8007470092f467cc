/*
 * The shared building blocks every screen draws with: the scrolling screen column, text and icon
 * helpers, cards, badges, the connect orb, buttons and the bottom navigation bar, all in the
 * Aurora palette.
 */
package com.example.myvpn

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A screen's scrolling body with the common padding and spacing. */
@Composable
fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // The scroll modifier comes before the padding, so the 20 by 16 dp inset scrolls with the
    // content rather than staying fixed at the screen edge. Because the column scrolls, its
    // children are measured with unbounded height, so a lazy list placed inside would get an
    // infinite height limit, which Compose rejects. spacedBy(16.dp) puts one 16 dp gap between
    // each pair of children and none before the first or after the last.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

/**
 * A screen heading of 26 sp SemiBold, kept to a single line: a title too long for the width ends
 * in an ellipsis through AppText.
 */
@Composable
fun ScreenTitle(text: String, modifier: Modifier = Modifier) {
    AppText(text, modifier, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

/** Text in the Aurora text colour; long text is cut with an ellipsis after maxLines. */
@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 15.sp,
    fontWeight: FontWeight? = null,
    color: Color = Aurora.Text,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
) {
    // Overflow is always Ellipsis here, so callers choose only the line count. The null fontWeight
    // and textAlign defaults leave Text's own choices in force.
    Text(
        text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
        letterSpacing = letterSpacing, textAlign = textAlign, maxLines = maxLines, overflow = TextOverflow.Ellipsis,
    )
}

/** A drawable icon; autoMirrored flips it under a right-to-left layout. */
@Composable
fun AppIcon(@DrawableRes icon: Int, tint: Color, size: Dp = 24.dp, autoMirrored: Boolean = false) {
    // The icon flips only when both conditions hold: autoMirrored is true and the layout is
    // right-to-left. A left-to-right layout never flips it, whatever autoMirrored says.
    val flip = autoMirrored && LocalLayoutDirection.current == LayoutDirection.Rtl
    // The null content description keeps the icon out of accessibility output, so any meaning must
    // come from nearby text. scale(-1f, 1f) mirrors the icon horizontally about its centre and is
    // applied after size, so the icon stays the same size.
    Icon(
        painterResource(icon), null, tint = tint,
        modifier = Modifier.size(size).then(if (flip) Modifier.scale(-1f, 1f) else Modifier),
    )
}

/**
 * A small muted heading of 13 sp with 0.5 sp letter spacing. It sets no line limit, so long labels
 * wrap instead of being cut.
 */
@Composable
fun SectionLabel(text: String) {
    AppText(text, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Aurora.TextMuted, letterSpacing = 0.5.sp)
}

/** The country code in a round badge; an unavailable country is drawn muted. */
@Composable
fun CountryBadge(code: String, available: Boolean = true) {
    // clip comes before background, so the fill is round rather than square. The badge is always
    // 40 dp, whatever the length of the code.
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(if (available) Aurora.AccentSoft else Aurora.SurfaceDim),
        contentAlignment = Alignment.Center,
    ) {
        // uppercase() works the same in every locale, so "de" is always shown as "DE". maxLines =
        // 1 cuts codes too wide for the circle.
        AppText(code.uppercase(), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = if (available) Aurora.Badge else Aurora.TextMuted, maxLines = 1)
    }
}

/** The first letter of the name in a gradient circle; a blank name shows no letter. */
@Composable
fun Avatar(name: String, size: Dp = 44.dp) {
    // The circle size follows the size argument, and the gradient fill is the same brush
    // PrimaryButton uses.
    Box(Modifier.size(size).clip(CircleShape).background(Aurora.ButtonBrush), contentAlignment = Alignment.Center) {
        // trim() comes first, so "  anna" shows "A"; an empty or blank name gives "" and leaves
        // the circle empty. The letter scales with the circle: the default 44 dp gives 17.6 sp.
        AppText(name.trim().take(1).uppercase(), fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold, color = Color.White)
    }
}

/** A rounded surface card; with onClick the whole card is one button. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // One shape value serves both clip and border, so the 1 dp outline follows the same 20 dp
    // corners that cut the background.
    val shape = RoundedCornerShape(20.dp)
    // The caller's modifier comes first, so any size or padding it sets lies outside the clip.
    // clickable is added only when onClick is non-null. Without it the card takes no taps or
    // focus, and clickable children inside still get their own taps. With it, the clip above keeps
    // the ripple inside the rounded corners.
    Column(
        modifier
            .clip(shape)
            .background(Aurora.Surface)
            .border(1.dp, Aurora.Border, shape)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier),
        content = content,
    )
}

/**
 * A figure with a small muted label above it, both held to one line. The caller's modifier reaches
 * GlassCard, so a Row can share its width with weight(1f).
 */
@Composable
fun StatCard(label: String, value: String, modifier: Modifier = Modifier) {
    GlassCard(modifier) {
        // The padding sits inside the card, so the border and background run to the card's edge.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AppText(label, fontSize = 12.sp, color = Aurora.TextMuted, maxLines = 1)
            AppText(value, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/**
 * The round connect button. The ring is bright while on and dim otherwise; busy shows a spinner
 * and takes no taps. Its word says what a tap does.
 */
@Composable
fun ConnectOrb(status: ConnectionStatus, on: Boolean, busy: Boolean, onClick: () -> Unit) {
    // The word depends on status alone: CONNECTED shows the disconnect text, and every other
    // status, including any in-between state, shows the connect text. The on flag changes only the
    // colours.
    val word = if (status == ConnectionStatus.CONNECTED) R.string.orb_disconnect else R.string.orb_connect
    // enabled = !busy drops taps while the spinner shows, but the ring is still drawn from on. A
    // busy orb that is on keeps its bright ring.
    Box(
        Modifier
            .size(180.dp)
            .clip(CircleShape)
            .background(Aurora.Orb)
            .border(4.dp, if (on) Aurora.RingBrush else Aurora.RingBrushDim, CircleShape)
            .clickable(enabled = !busy, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While busy, the spinner takes the place of both the icon and the word.
        if (busy) {
            CircularProgressIndicator(color = Aurora.Cyan)
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The icon tint follows on, not status, so it can differ from what the word below
                // says.
                AppIcon(R.drawable.ic_power, tint = if (on) Aurora.Cyan else Aurora.TextMuted, size = 48.dp)
                AppText(stringResource(word), fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Aurora.TextSecondary)
            }
        }
    }
}

/** The main action button in the Aurora gradient; loading shows a spinner in place of the text. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false) {
    // The alpha halves only when the button is disabled and not loading. With enabled = false and
    // loading = true it stays fully opaque but still takes no taps, because clickable also needs
    // !loading.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .alpha(if (enabled || loading) 1f else 0.5f)
            .clip(RoundedCornerShape(18.dp))
            .background(Aurora.ButtonBrush)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 24 dp spinner keeps its place inside the 56 dp minimum height, so the button does
        // not change size when loading starts.
        if (loading) CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
        else AppText(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White, maxLines = 1)
    }
}

/**
 * A bordered full-width button with a 52 dp minimum height, unlike PrimaryButton's 56 dp. Its text
 * is drawn in Aurora.Danger while enabled and muted when disabled. No alpha is applied, so the
 * text colour alone marks the disabled state.
 */
@Composable
fun OutlineButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    val shape = RoundedCornerShape(18.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(shape)
            .border(1.dp, Aurora.BorderStrong, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        AppText(text, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = if (enabled) Aurora.Danger else Aurora.TextMuted, maxLines = 1)
    }
}

/** A card row that leads somewhere: icon, text and a chevron. */
@Composable
fun NavRow(icon: ImageVector, text: String) {
    // The row has no click handling of its own; taps come from whatever wraps it, such as a
    // GlassCard given an onClick.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading ImageVector is never mirrored. Only the chevron after the text flips in a
        // right-to-left layout.
        Icon(icon, null, tint = Aurora.Cyan, modifier = Modifier.size(20.dp))
        // weight(1f) gives the text all the width the two icons leave, which pushes the chevron to
        // the far end and cuts long text to one line.
        AppText(text, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        AppIcon(R.drawable.ic_chevron, tint = Aurora.TextSecondary, size = 20.dp, autoMirrored = true)
    }
}

/** One item per Tab, drawn from its label and icon; the active one is highlighted. */
@Composable
fun BottomNav(active: Tab, onSelect: (Tab) -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(24.dp)
    // Every item below takes weight(1f), so the items fill the whole width and SpaceBetween has no
    // leftover space to spread. The 6 dp padding comes after the border, so it insets the items
    // inside the outline.
    Row(
        modifier.fillMaxWidth().clip(shape).background(Aurora.Surface).border(1.dp, Aurora.Border, shape).padding(6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The order of Tab.entries sets the order of the items, and each item gets an equal share
        // of the width.
        Tab.entries.forEach { tab ->
            val selected = tab == active
            // clickable comes before padding, so the 8 dp vertical padding is tappable too.
            // Tapping the tab that is already active still calls onSelect with it.
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (selected) Aurora.AccentSoft else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(tab) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                AppIcon(tab.icon, tint = if (selected) Aurora.Cyan else Aurora.TextMuted, size = 20.dp)
                // The label is read through stringResource, so it follows the app language in
                // force.
                AppText(stringResource(tab.label), fontSize = 11.sp, color = if (selected) Aurora.Text else Aurora.TextMuted, maxLines = 1)
            }
        }
    }
}
