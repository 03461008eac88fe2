/*
 * Builds two settings sections from SettingsItem rows separated by dividers. Most rows only flip a
 * visibility flag owned by the caller, who renders the matching dialog. The shredding section also
 * clears the app cache. The security section reads the stored PIN as Compose state, starting from
 * null, and uses it to choose between a PIN setup dialog and a PIN verify dialog. It owns only the
 * setup dialog's flag; the verify flag comes from the caller. Turning secure erase or incognito
 * off always goes through a warning flag, while turning either on is saved at once.
 */
package com.melsavo.zerofill.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.melsavo.zerofill.security.PinPreferences
import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.shred.ShredPreferences
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.NavyDark
import com.melsavo.zerofill.ui.theme.TextGray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings list body with the secure-erase toggle, algorithm picker and cache clearing, separated
 * by dividers. The subtitle shows the currentAlgo passed in.
 */
@Composable
internal fun ShreddingSettingsContent(
    scope: CoroutineScope,
    context: Context,
    secureEraseState: State<Boolean>,
    currentAlgo: ShredAlgorithm,
    showSecureEraseWarningState: MutableState<Boolean>,
    showAlgorithmDialogState: MutableState<Boolean>,
) {
    // A tap on the row behaves like the switch: if the mode is on, it asks for confirmation
    // through the warning flag; if it is off, it enables the mode directly.
    SettingsItem(
        title = "Secure Erase Mode",
        subtitle = "Overwrite data before deletion",
        trailing = { SecureEraseSwitchContent(scope, context, secureEraseState, showSecureEraseWarningState) },
        onClick = {
            if (secureEraseState.value) {
                showSecureEraseWarningState.value = true
            } else {
                scope.launch {
                    ShredPreferences.setSecureEraseMode(context, true)
                }
            }
        },
    )

    SettingsDivider()

    // This row only raises the flag; the algorithm dialog is drawn by whoever owns
    // showAlgorithmDialogState.
    SettingsItem(
        title = "Algorithm",
        subtitle = currentAlgo.title,
        onClick = { showAlgorithmDialogState.value = true },
    )

    SettingsDivider()

    SettingsItem(
        title = "Clear Cache",
        subtitle = "Remove temporary shredder files",
        onClick = {
            scope.launch(Dispatchers.IO) {
                // The deletion runs on Dispatchers.IO so file work stays off the main thread, and
                // each Toast switches back to Main.
                try {
                    // Kotlin's deleteRecursively removes the cache directory itself as well as
                    // everything inside it.
                    context.cacheDir.deleteRecursively()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Cache cleared successfully", Toast.LENGTH_SHORT).show()
                    }
                } catch (_: Exception) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Failed to clear cache", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        },
    )
}

@Composable
internal fun SecuritySettingsContent(
    context: Context,
    incognitoMode: State<Boolean>,
    scope: CoroutineScope,
    showPinVerify: MutableState<Boolean>,
    showIncognitoWarning: MutableState<Boolean>
) {
    // Until the PIN flow emits, the value is null, so the row shows "Setup App Lock" and a tap
    // opens setup.
    val currentPin = PinPreferences.getPin(context).collectAsState(initial = null)
    // The setup flag is remembered here, unlike the verify flag, so only this composable can open
    // the setup dialog.
    val showPinSetup = remember { mutableStateOf(false) }
    
    if (showPinSetup.value) {
        // Setting usePlatformDefaultWidth to false lets the dialog content choose its own width
        // instead of the platform default.
        Dialog(
            onDismissRequest = { showPinSetup.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            PinSetupDialog(
                scope = scope,
                context = context,
                showPinSetup = showPinSetup
            )
        }
    }
    
    if (showPinVerify.value) {
        Dialog(
            onDismissRequest = { showPinVerify.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // The dialog gets the PIN State rather than a snapshot of its value, so it reads
            // whatever the flow holds when it uses it.
            PinVerifyDialog(currentPin, scope, context, showPinVerify)
        }
    }

    // Secure With PIN
    SettingsItem(
        title = if (currentPin.value == null) "Setup App Lock" else "Remove App Lock",
        subtitle = if (currentPin.value == null) "Protect with PIN" else "PIN is set",
        onClick = {
            if (currentPin.value == null) {
                // With no stored PIN, a tap starts setup; with a PIN, removing it first requires
                // verification through showPinVerify.
                showPinSetup.value = true
            } else {
                showPinVerify.value = true
            }
        }
    )

    SettingsDivider()

    // Incognito Mode
    SettingsItem(
        title = "Incognito Mode",
        subtitle = "Hide app from recent tasks",
        trailing = {
            Switch(
                checked = incognitoMode.value,
                onCheckedChange = { newValue ->
                    if (!newValue) {
                        // Switching incognito off is not saved here; it only raises the caller's
                        // warning flag, and only enabling is written directly.
                        showIncognitoWarning.value = true
                    } else {
                        scope.launch {
                            ShredPreferences.setIncognitoMode(context, true)
                        }
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = CyanNeon,
                    checkedTrackColor = NavyDark,
                    uncheckedThumbColor = TextGray,
                    uncheckedTrackColor = NavyDark
                )
            )
        },
        onClick = {
            if (incognitoMode.value) {
                // A tap on the row mirrors the switch: if incognito is on, it shows the warning;
                // if it is off, it enables incognito at once.
                showIncognitoWarning.value = true
            } else {
                scope.launch {
                    ShredPreferences.setIncognitoMode(context, true)
                }
            }
        }
    )
}
