/*
 * Builds the root UI in two parts: a class that feeds the drawer, and a composable that draws the
 * screen for the current destination. Both share the same MutableState holders for destination,
 * explorer path and an explorer refresh counter. Navigation happens only by writing these holders,
 * and because they are read during composition, the visible screen follows them. Actions that
 * touch storage are passed to checkAndRequest as a lambda; when checkAndRequest is null those
 * actions never run. Shredding and the secure-erase dialog go through ShredViewModel flows
 * collected as state.
 */
package com.melsavo.zerofill

import android.app.Activity
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.melsavo.zerofill.ads.AdsManager
import com.melsavo.zerofill.ui.ShredViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import com.melsavo.zerofill.ui.about.AboutScreen
import com.melsavo.zerofill.ui.dialogs.SecureEraseDialog
import com.melsavo.zerofill.ui.explorer.FileExplorerScreen
import com.melsavo.zerofill.ui.settings.SettingsScreen

/**
 * Drawer content of the root screen.
 *
 * Feeds the storage volumes to [ZeroFillDrawer], switches the destination and closes the
 * drawer on selection, and opens a volume in the file explorer once the permission check
 * has passed.
 */
internal class ZeroFillRootContent(
    private val viewModel: ShredViewModel,
    private val scope: CoroutineScope,
    private val checkAndRequest: ((() -> Unit) -> Unit)?,
    private val activity: Activity?,
    private val currentDestination: MutableState<ZeroFillDestination>,
    private val drawerState: DrawerState,
    private val currentExplorerPath: MutableState<File?>,
    private val explorerRefreshKey: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // collectAsState subscribes to the view model's volume flow, so any change to the list
        // recomposes the drawer with the new volumes.
        val storageVolumes by viewModel.storageVolumes.collectAsState()
        ZeroFillDrawer(
            storageVolumes = storageVolumes,
            viewModel = viewModel,
            onSelectDestination = { dest ->
                currentDestination.value = dest
                scope.launch { drawerState.close() }
            },
            checkAndRequest = { action -> checkAndRequest?.invoke(action) },
            onBrowseVolume = { file ->
                checkAndRequest?.invoke {
                    // The path is written before the destination, so the explorer is composed with
                    // the chosen volume as its path.
                    currentExplorerPath.value = file
                    currentDestination.value = ZeroFillDestination.FILE_EXPLORER
                    // Bumping the counter (for example from 3 to 4) gives FileExplorerScreen a new
                    // refreshKey even when the same volume is browsed again and neither the path
                    // nor the destination changes.
                    explorerRefreshKey.intValue = explorerRefreshKey.intValue + 1
                    // Show an interstitial on this navigation
                    if (activity != null) {
                        // The ad is requested only when an activity exists. Its callback is empty
                        // because navigation has already been done above.
                        AdsManager.showInterstitial(activity) {}
                    }
                    // close() suspends, so it is launched in the scope and runs after the state
                    // writes above.
                    scope.launch { drawerState.close() }
                }
            },
        )
    }
}

/**
 * Root content composable that switches between destinations.
 */
@Composable
internal fun ZeroFillRootContent(
    innerPadding: PaddingValues,
    viewModel: ShredViewModel,
    currentDestination: MutableState<ZeroFillDestination>,
    currentExplorerPath: MutableState<File?>,
    explorerRefreshKey: MutableIntState,
    checkAndRequest: ((() -> Unit) -> Unit)?,
) {
    // innerPadding is applied once here, so every destination and the overlays below share the
    // same inset.
    Column(modifier = Modifier.padding(innerPadding)) {
        // weight(1f) lets the Box take the column's remaining height. Later children of the Box
        // draw on top of the destination screen.
        Box(modifier = Modifier.weight(1f)) {
            when (currentDestination.value) {
                ZeroFillDestination.HOME -> HomeScreen(
                    viewModel = viewModel,
                    onRequestExplorer = {
                        checkAndRequest?.invoke {
                            // Unlike onFileClick below, this route clears the path to null and
                            // does not bump the refresh counter.
                            currentExplorerPath.value = null
                            currentDestination.value = ZeroFillDestination.FILE_EXPLORER
                        }
                    },
                    onCheckAndRequest = { action -> checkAndRequest?.invoke(action) },
                    onFileClick = { file ->
                        checkAndRequest?.invoke {
                            currentExplorerPath.value = file
                            currentDestination.value = ZeroFillDestination.FILE_EXPLORER
                        }
                    },
                )

                // Back navigation is chained: About returns to Settings, and Settings returns to
                // Home.
                ZeroFillDestination.SETTINGS -> SettingsScreen(
                    onBack = { currentDestination.value = ZeroFillDestination.HOME },
                    onAbout = { currentDestination.value = ZeroFillDestination.ABOUT },
                )

                ZeroFillDestination.ABOUT -> AboutScreen(
                    onBack = { currentDestination.value = ZeroFillDestination.SETTINGS },
                )

                ZeroFillDestination.FILE_EXPLORER ->
                    FileExplorerScreen(
                        currentPath = currentExplorerPath.value,
                        onFilesSelected = { files ->
                            val uris = files.map { Uri.fromFile(it) }
                            viewModel.initiateShreddingSequence(uris)
                        },
                        onBack = { currentDestination.value = ZeroFillDestination.HOME },
                        refreshKey = explorerRefreshKey.intValue,
                    )
            }

            // These overlays are composed after the destination screen, so they stay above
            // whichever screen is shown. Each one reads its own state from the view model.
            ShredProgressOverlay(viewModel = viewModel)
            BatteryWarningDialog(viewModel = viewModel)

            val showSecureEraseDialog by viewModel.showSecureEraseDialog.collectAsState()
            val secureEraseEstimation by viewModel.secureEraseEstimation.collectAsState()
            // The dialog exists only while showSecureEraseDialog holds a non-null value, which is
            // passed on as scopeId. Confirming or dismissing is left to the view model, which is
            // expected to clear that value.
            showSecureEraseDialog?.let { scopeId ->
                SecureEraseDialog(
                    modeName = "Secure Erase",
                    scopeId = scopeId,
                    estimation = secureEraseEstimation,
                    onConfirm = { viewModel.confirmSecureErase() },
                    onDismiss = { viewModel.dismissSecureErase() },
                )
            }
        }
    }
}
