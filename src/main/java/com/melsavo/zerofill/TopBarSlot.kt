/*
 * Draws the top app bar, whose only action opens the navigation drawer, and reads the shared
 * destination state to decide whether to draw it at all. Invoking an instance as a composable
 * launches drawerState.open() in the given scope, because opening the drawer is a suspending
 * animation that cannot run directly in a click handler.
 */
package com.melsavo.zerofill

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.Navy
import com.melsavo.zerofill.ui.theme.TextWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top app bar with a button that opens the navigation drawer.
 * It is not shown on the file explorer and about screens.
 */
internal class TopBarSlot(
    private val currentDestination: MutableState<ZeroFillDestination>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The destination is a MutableState read during composition, so any change of destination
        // recomposes this slot. On FILE_EXPLORER and ABOUT nothing is emitted, and the bar takes
        // no space.
        if (currentDestination.value != ZeroFillDestination.FILE_EXPLORER && currentDestination.value != ZeroFillDestination.ABOUT) {
            // The title slot is an empty lambda, so the bar shows only the menu icon on a navy
            // background.
            CenterAlignedTopAppBar(
                title = { },
                navigationIcon = {
                    val triggerDrawer: () -> Unit = remember(scope) { { scope.launch { drawerState.open() } } }
                    IconButton(
                        onClick = triggerDrawer,
                    ) {
                        Icon(Icons.Filled.Menu, contentDescription = "Menu")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Navy,
                    navigationIconContentColor = TextWhite,
                    titleContentColor = CyanNeon,
                ),
            )
        }
    }
}
