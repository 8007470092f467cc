/*
 * Builds the sign-in screen: a scrolling column over a radial glow, holding a language chip, a
 * header, an access-code field, an optional message line, a sign-in button and a card of benefit
 * rows. The typed code lives in saveable local state and goes to vm.login from both the keyboard's
 * Done action and the button, so both paths send the same text. The screen keeps no copy of
 * UiState: its busy flag disables input and puts the button in its loading state, and its message,
 * when non-null, is shown in the danger color. The language chip only sets a saveable flag, which
 * shows LanguageDialog after the main layout.
 */
package com.example.myvpn

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Nothing here writes to ui; every change in busy or message reaches the screen through a new
 * UiState passed by the caller.
 */
@Composable
fun LoginScreen(vm: MainViewModel, ui: UiState) {
    // rememberSaveable keeps the typed code and the dialog flag across configuration changes such
    // as rotation; the code starts empty, which makes the placeholder show.
    var code by rememberSaveable { mutableStateOf("") }
    var showLanguages by rememberSaveable { mutableStateOf(false) }
    // One shape object is shared by clip and border in the decoration box, so the fill and the
    // outline follow the same 18 dp corners.
    val codeShape = RoundedCornerShape(18.dp)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind {
                // The gradient is centered on the midpoint of the top edge and fades to
                // transparent at 0.9 of the width; on a 400 px wide box the violet glow reaches
                // 360 px down.
                val glow = Brush.radialGradient(
                    colors = listOf(Aurora.Violet.copy(alpha = 0.28f), Color.Transparent),
                    center = Offset(size.width / 2f, 0f),
                    radius = size.width * 0.9f,
                )
                // The circle uses the same center and radius as the gradient, so the fade reaches
                // full transparency at the circle's edge and no hard rim shows; drawBehind paints
                // it beneath all content.
                drawCircle(
                    brush = glow,
                    radius = size.width * 0.9f,
                    center = Offset(size.width / 2f, 0f),
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // System-bar and keyboard insets come before verticalScroll, so an open keyboard shrinks
        // the scroll viewport and the field can be scrolled into view; the 24/16 dp padding sits
        // inside the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(32.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Arrangement.End in the enclosing row pushes the chip to the trailing edge.
                LanguageChip(onClick = { showLanguages = true })
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With a null contentDescription, accessibility services skip the logo; the
                    // app name text beside it carries the label.
                    Image(
                        painter = painterResource(R.drawable.ic_uzlife_logo),
                        contentDescription = null,
                        modifier = Modifier.size(60.dp, 64.dp),
                    )
                    AppText(
                        stringResource(R.string.app_name),
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                AppText(
                    stringResource(R.string.login_headline),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                AppText(
                    stringResource(R.string.login_hint),
                    fontSize = 16.sp,
                    color = Aurora.TextSecondary,
                )
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    AppText(
                        stringResource(R.string.login_code_label),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        color = Aurora.TextSecondary,
                    )
                    // Forcing left-to-right layout keeps the field, cursor and placeholder in
                    // left-to-right order even under a right-to-left locale; the label above and
                    // the help text below sit outside this provider and follow the locale.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    BasicTextField(
                        value = code,
                        onValueChange = { code = it.take(24) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !ui.busy,
                        singleLine = true,
                        cursorBrush = SolidColor(Aurora.Cyan),
                        textStyle = TextStyle(
                            color = Aurora.Text,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 2.sp,
                            textDirection = TextDirection.Ltr,
                        ),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { vm.login(code) }),
                        decorationBox = { inner ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 56.dp)
                                    .clip(codeShape)
                                    .background(Aurora.Surface)
                                    .border(1.dp, Aurora.BorderStrong, codeShape)
                                    .padding(horizontal = 18.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // The placeholder is composed only while code is empty, and
                                // inner() comes after it in the same Box, so typed text and cursor
                                // draw over the hint at the same start position.
                                if (code.isEmpty()) {
                                    AppText(
                                        text = "XXXX-XXXX-XXXX",
                                        fontSize = 20.sp,
                                        color = Aurora.TextMuted,
                                        letterSpacing = 2.sp,
                                    )
                                }
                                inner()
                            }
                        },
                    )
                    }
                    AppText(
                        stringResource(R.string.login_code_help),
                        fontSize = 13.sp,
                        color = Aurora.TextMuted,
                    )
                }

                // When message is null nothing is laid out, so no empty slot or extra 16 dp gap
                // appears above the button.
                ui.message?.let {
                    AppText(
                        it.asString(),
                        fontSize = 14.sp,
                        color = Aurora.Danger,
                    )
                }

                // enabled and loading both follow busy, so the button cannot start a second login
                // while one is running.
                PrimaryButton(
                    text = stringResource(R.string.login_button),
                    onClick = { vm.login(code) },
                    enabled = !ui.busy,
                    loading = ui.busy,
                )
            }

            // The card comes last, below the button; on short screens it is reached by scrolling
            // the column.
            BenefitsCard()
        }
    }

    // The dialog is composed after the Box, outside the scrolling column, so its padding and
    // scroll do not affect it; onDismiss clears the flag, which removes the dialog on the next
    // composition.
    if (showLanguages) {
        LanguageDialog(onDismiss = { showLanguages = false })
    }
}

/**
 * The chip holds no state: it shows the current language label beside a globe icon and passes taps
 * to onClick, so the caller decides what a tap does.
 */
@Composable
fun LanguageChip(onClick: () -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // 22 dp rounded shape; padding comes last, so the tappable area includes the 16 dp side
    // margins.
    Row(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(Aurora.Surface)
            .border(1.dp, Aurora.Border, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(
            icon = R.drawable.ic_globe,
            tint = Aurora.Cyan,
            size = 18.dp,
        )
        AppText(
            text = currentLanguageLabel(),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
private fun BenefitsCard() {
    val shape = RoundedCornerShape(20.dp)
    // One row is drawn per id, in this order, so adding or removing an id here changes the card's
    // rows with no other edit.
    val benefits = listOf(
        R.string.login_benefit_ads,
        R.string.login_benefit_privacy,
        R.string.login_benefit_servers,
        R.string.login_benefit_easy,
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Aurora.Surface)
            .border(1.dp, Aurora.Border, shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            stringResource(R.string.login_why),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Each row is a 28 dp tinted square holding a centered 16 dp check icon, followed by the
        // benefit text.
        benefits.forEach { benefit ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(UzGreen.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    AppIcon(
                        icon = R.drawable.ic_check,
                        tint = UzGreen,
                        size = 16.dp,
                    )
                }
                AppText(
                    stringResource(benefit),
                    fontSize = 14.sp,
                    color = Aurora.TextSecondary,
                )
            }
        }
    }
}

/**
 * Private to this file; only BenefitsCard uses it, for the check icon and its tile.
 */
private val UzGreen = Color(0xFF1EB53A)
