package com.melsavo.zerofill.ui.settings

import android.content.Context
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
import com.melsavo.zerofill.shred.ShredPreferences
import com.melsavo.zerofill.ui.theme.cyanNeon
import com.melsavo.zerofill.ui.theme.navyDark
import com.melsavo.zerofill.ui.theme.textGray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SettingsContent(
    context: Context,
    incognitoMode: State<Boolean>,
    scope: CoroutineScope,
    showPinVerify: MutableState<Boolean>,
    showIncognitoWarning: MutableState<Boolean>
) {
    // Starts as null until the stored PIN is first read, so the item offers setup until then.
    val currentPin = PinPreferences.getPin(context).collectAsState(initial = null)
    val showPinSetup = remember { mutableStateOf(false) }
    
    if (showPinSetup.value) {
        // Opening this dialog depends on currentPin being null. Removing the lock goes through the
        // verify dialog instead.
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
    
    // usePlatformDefaultWidth = false lets the dialog content set its own width instead of the
    // platform default.
    if (showPinVerify.value) {
        Dialog(
            onDismissRequest = { showPinVerify.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            PinVerifyDialog(currentPin, scope, context, showPinVerify)
        }
    }

    // Secure With PIN
    SettingsItem(
        title = if (currentPin.value == null) "Setup App Lock" else "Remove App Lock",
        subtitle = if (currentPin.value == null) "Protect with PIN" else "PIN is set",
        onClick = {
            if (currentPin.value == null) {
                showPinSetup.value = true
            } else {
                // Removing an existing PIN first requires verifying it, not clearing it directly.
                showPinVerify.value = true
            }
        }
    )

    SettingsDivider()

    // Incognito Mode
    SettingsItem(
        title = "Incognito Mode",
        subtitle = "Hide app from recent tasks",
        trailingContent = {
            Switch(
                checked = incognitoMode.value,
                onCheckedChange = { newValue ->
                    if (!newValue) {
                        // Turning incognito off is never written here. It only raises the warning.
                        // Turning it on is saved at once.
                        showIncognitoWarning.value = true
                    } else {
                        scope.launch {
                            ShredPreferences.setIncognitoMode(context, true)
                        }
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = cyanNeon,
                    checkedTrackColor = navyDark,
                    uncheckedThumbColor = textGray,
                    uncheckedTrackColor = navyDark
                )
            )
        },
        onClick = {
            if (incognitoMode.value) {
                // A tap on the row mirrors the switch: off goes through the warning, on is saved
                // directly.
                showIncognitoWarning.value = true
            } else {
                scope.launch {
                    ShredPreferences.setIncognitoMode(context, true)
                }
            }
        }
    )
}
