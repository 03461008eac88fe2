/*
 * Shows a themed switch for secure-erase mode whose position always follows secureEraseState
 * rather than any local state. Turning it off is never written here; it only raises
 * showSecureEraseWarningState so the caller's warning dialog can decide. Turning it on saves the
 * preference straight away from a coroutine on the supplied scope.
 */
package com.melsavo.zerofill.ui.settings

import android.content.Context
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsavo.zerofill.shred.ShredPreferences
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.NavyDark
import com.melsavo.zerofill.ui.theme.TextGray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SecureEraseSwitchContent(
    scope: CoroutineScope,
    context: Context,
    secureEraseState: State<Boolean>,
    showSecureEraseWarningState: MutableState<Boolean>,
) {
    Switch(
        checked = secureEraseState.value,
        onCheckedChange = { enabled ->
            if (!enabled) {
                // Disabling needs confirmation, so the stored mode stays on and the switch keeps
                // showing on until the state supplied by the caller changes.
                showSecureEraseWarningState.value = true
            } else {
                // Enabling needs no confirmation, so the preference is written from the caller's
                // scope as soon as the switch is flipped on.
                scope.launch {
                    ShredPreferences.setSecureEraseMode(context, true)
                }
            }
        },
        colors = SwitchDefaults.colors(
            checkedThumbColor = CyanNeon,
            checkedTrackColor = NavyDark,
            uncheckedThumbColor = TextGray,
            uncheckedTrackColor = NavyDark,
        ),
    )
}
