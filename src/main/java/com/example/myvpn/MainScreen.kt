/*
 * Shows either a login screen or a tabbed main shell, depending on the view model's loggedIn
 * state. The shell keeps the selected tab in its own saveable state. The home screen's callbacks
 * and the bottom bar change that tab, and system back returns to home. Each screen receives the
 * model and the current state directly.
 */
package com.example.myvpn

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun MainScreen(model: MainViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, so recomposition follows the latest
    // state only while the screen is visible.
    val state by model.ui.collectAsStateWithLifecycle()
    // Notify the model every time the app returns to foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.onResume() }
    Surface(Modifier.fillMaxSize(), color = Aurora.Bg) {
        if (state.loggedIn) MainShell(model, state) else LoginScreen(model, state)
    }
}

@Composable
private fun MainShell(model: MainViewModel, state: UiState) {
    // Survives configuration changes, but it resets to HOME whenever MainShell leaves composition,
    // for example when loggedIn turns false.
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    // Back is handled here only away from HOME; on HOME it falls through to the default behaviour.
    BackHandler(enabled = tab != Tab.HOME) { tab = Tab.HOME }

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        // weight(1f) gives the content whatever height the bottom bar leaves, keeping the bar
        // pinned below it.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (tab) {
                Tab.HOME -> HomeScreen(
                    model, state,
                    onOpenCountries = { tab = Tab.COUNTRIES },
                    onOpenPlan = { tab = Tab.PLAN },
                )
                // The trailing lambda switches back to HOME; CountriesScreen decides when to call
                // it.
                Tab.COUNTRIES -> CountriesScreen(model, state) { tab = Tab.HOME }
                Tab.PLAN -> PlanScreen(state)
                Tab.SETTINGS -> SettingsScreen(model, state)
            }
        }
        BottomNav(
            active = tab,
            onSelect = { tab = it },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        )
    }
}
