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
    private val currentExplorerPath: MutableState<File>,
    private val explorerRefreshKey: MutableIntState,
) {
    /**
     * Reads only the parameters and the volume flow, so it redraws when the destination, drawer or
     * volume list changes.
     */
    @Composable
    operator fun invoke() {
        // Collected as state so the drawer recomposes whenever the volume list changes.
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
                    // Runs only after the permission check passes; with a null checkAndRequest,
                    // browsing a volume does nothing.
                    currentExplorerPath.value = file
                    currentDestination.value = ZeroFillDestination.FILE_EXPLORER
                    // The key increments on every browse, so it changes even when the path and
                    // destination are unchanged.
                    explorerRefreshKey.intValue = explorerRefreshKey.intValue + 1
                    // Show an interstitial on this navigation
                    if (activity != null) {
                        AdsManager.showInterstitial(activity) {}
                    }
                    // close() suspends, so it runs in the scope after navigation has already
                    // switched.
                    scope.launch { drawerState.close() }
                }
            },
        )
    }
}
