/*
 * Hosts the whole UI in one activity: a splash, then a PIN gate when a PIN is stored, then the
 * main content. The main content wires the shared ShredViewModel's flows to a drawer, a top bar, a
 * snackbar and a chain of dialogs (algorithm choice, confirmation, completion). Storage access is
 * gated by checkAndRequest, which either runs an action at once or parks it in pendingAction and
 * shows PermissionDialog. onResume later runs the parked action once access exists. The permission
 * state lives in activity fields, so onResume, which runs outside composition, can read it.
 */
package com.melsavo.zerofill

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.melsavo.zerofill.firebase.analytics.FirebaseAnalyticsTracker
import com.melsavo.zerofill.security.PinPreferences
import com.melsavo.zerofill.shred.ShredPreferences
import com.melsavo.zerofill.ui.ShredViewModel
import com.melsavo.zerofill.ui.dialogs.AlgorithmSelectionDialog
import com.melsavo.zerofill.ui.dialogs.CompletionSuccessDialog
import com.melsavo.zerofill.ui.dialogs.ConfirmationDialog
import com.melsavo.zerofill.ui.dialogs.PermissionDialog
import com.melsavo.zerofill.ui.security.PinLockScreen
import com.melsavo.zerofill.ui.splash.SplashScreen
import com.melsavo.zerofill.ui.theme.NavyDark
import com.melsavo.zerofill.ui.theme.ZeroFillTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val viewModel: ShredViewModel by viewModels()

    /** The storage action held while the user grants access in the system settings. */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Compose state held on the activity, so checkAndRequest can raise the dialog from outside
     * composition and MainContent recomposes when it changes.
     */
    private val showPermissionDialog = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ZeroFillTheme {
                // rememberSaveable keeps these flags across configuration changes, so rotating
                // doesn't replay the splash or relock after unlocking.
                var showSplash by rememberSaveable { mutableStateOf(true) }
                // Null until the stored PIN has been read, so nothing shows the main content early.
                var locked by rememberSaveable { mutableStateOf<Boolean?>(null) }
                val scope = rememberCoroutineScope()
                // Runs once, while the splash is still showing. The null check keeps a restored
                // value. A stored PIN (non-null) locks the app, and no PIN unlocks it.
                LaunchedEffect(Unit) {
                    if (locked == null) locked = PinPreferences.getPin(this@MainActivity).first() != null
                }
                when {
                    showSplash -> SplashScreen(onSplashFinished = { showSplash = false })
                    // Blank navy screen while the stored PIN is still being read.
                    locked == null -> Box(Modifier.fillMaxSize().background(NavyDark))
                    locked == true -> PinLockScreen(
                        isSetup = false,
                        onPinEntered = { entered ->
                            scope.launch {
                                // Rereads the stored PIN on each attempt and compares with ==. A
                                // mismatch keeps the screen locked and only shows a toast.
                                if (entered == PinPreferences.getPin(this@MainActivity).first()) {
                                    locked = false
                                } else {
                                    Toast.makeText(this@MainActivity, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        onResetPin = {
                            scope.launch {
                                // Reset removes the stored PIN and unlocks without checking any
                                // entry.
                                PinPreferences.clearPin(this@MainActivity)
                                locked = false
                            }
                        },
                    )
                    else -> MainContent()
                }
            }
        }
    }

    @Composable
    private fun MainContent() {
        // Plain remember: unlike the splash and lock flags, navigation state, explorer path and
        // refresh key reset on a configuration change.
        val currentDestination = remember { mutableStateOf(ZeroFillDestination.HOME) }
        val currentExplorerPath = remember { mutableStateOf<File?>(null) }
        val explorerRefreshKey = remember { mutableIntStateOf(0) }
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }

        FirebaseAnalyticsTracker(currentDestination.value)

        val toastMessage by viewModel.toastMessage.collectAsState()
        // Each non-null message is shown as a snackbar in a separate coroutine and cleared at
        // once. Clearing sets the flow to null, which restarts this effect with nothing to do and
        // lets an identical later message fire it again.
        LaunchedEffect(toastMessage) {
            toastMessage?.let { message ->
                scope.launch { snackbarHostState.showSnackbar(message) }
                viewModel.clearToast()
            }
        }

        // A finished run changes the disk, so the explorer lists its folder again.
        val isShredding by viewModel.isShredding.collectAsState()
        LaunchedEffect(isShredding) {
            // Also fires on the first composition when no shred is running, so the key goes from 0
            // to 1.
            if (!isShredding) explorerRefreshKey.intValue++
        }

        val incognitoMode by ShredPreferences.getIncognitoMode(this).collectAsState(initial = false)
        LaunchedEffect(incognitoMode) {
            // Applies the preference to every task of this app each time it changes. Until the
            // flow emits, initial = false keeps the tasks in recents.
            getSystemService(ActivityManager::class.java).appTasks.forEach { it.setExcludeFromRecents(incognitoMode) }
        }

        // Built once per MainContent. These slots receive the MutableState holders themselves, not
        // their current values.
        val drawer = remember {
            ZeroFillRootContent(
                viewModel, scope, ::checkAndRequest, this, currentDestination, drawerState,
                currentExplorerPath, explorerRefreshKey,
            )
        }
        val topBar = remember { TopBarSlot(currentDestination, scope, drawerState) }
        val snackbar = remember { SnackbarSlot(snackbarHostState) }

        ModalNavigationDrawer(drawerState = drawerState, drawerContent = { drawer() }) {
            Scaffold(
                topBar = { topBar() },
                snackbarHost = { snackbar() },
                containerColor = NavyDark,
            ) { innerPadding ->
                ZeroFillRootContent(
                    innerPadding, viewModel, currentDestination, currentExplorerPath, explorerRefreshKey,
                    ::checkAndRequest,
                )
            }
        }

        val algorithmDialogUris by viewModel.showAlgorithmDialog.collectAsState()
        val shredSelectionSize by viewModel.shredSelectionSize.collectAsState()
        // A non-null URI list opens the algorithm dialog. URIs without a path are dropped before
        // becoming Files, and dismissing cancels the whole shred sequence.
        algorithmDialogUris?.let { uris ->
            AlgorithmSelectionDialog(
                selectedFiles = uris.mapNotNull { it.path }.map { File(it) },
                totalSize = shredSelectionSize,
                onAlgorithmSelected = viewModel::onAlgorithmSelected,
                onDismiss = viewModel::cancelShredSequence,
                calculateEstimation = viewModel::calculateEstimation,
            )
        }

        val confirmation by viewModel.showConfirmationDialog.collectAsState()
        // Destructures the pending URIs and the algorithm id, and the dialog shows only their
        // count. Dismissing cancels the sequence, as the algorithm dialog does.
        confirmation?.let { (uris, algorithmId) ->
            ConfirmationDialog(
                itemCount = uris.size,
                algorithmId = algorithmId,
                onConfirm = viewModel::onConfirmationProceed,
                onDismiss = viewModel::cancelShredSequence,
            )
        }

        val completionState by viewModel.completionState.collectAsState()
        completionState?.let { CompletionSuccessDialog(state = it, onDismiss = viewModel::dismissCompletionDialog) }

        // Dismissing forgets the held action, so returning to the app later won't run it.
        if (showPermissionDialog.value) {
            PermissionDialog(
                onConfirm = ::requestStorageAccess,
                onDismiss = {
                    showPermissionDialog.value = false
                    pendingAction = null
                },
            )
        }
    }

    /**
     * From Android 11 (R) on, this checks all-files access; before that, it checks the
     * WRITE_EXTERNAL_STORAGE runtime permission.
     */
    private fun hasStorageAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

    /** Runs the action with storage access; without it, holds the action and asks for access. */
    private fun checkAndRequest(action: () -> Unit) {
        if (hasStorageAccess()) {
            action()
        } else {
            pendingAction = action
            showPermissionDialog.value = true
        }
    }

    /**
     * Hides the dialog first. The result isn't read here; onResume picks it up when the user
     * returns from settings or the prompt.
     */
    private fun requestStorageAccess() {
        showPermissionDialog.value = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the system setting (or the permission prompt) with access runs the held action.
        if (hasStorageAccess()) {
            pendingAction?.let {
                // Cleared before running, so the action runs at most once and a new action stored
                // during the call isn't wiped.
                pendingAction = null
                it()
            }
            // Refreshes storage info on every resume that has access, whether or not an action was
            // held.
            viewModel.refreshStorageInfo()
        }
    }
}
