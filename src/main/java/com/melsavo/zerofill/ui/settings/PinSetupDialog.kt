package com.melsavo.zerofill.ui.settings

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.melsavo.zerofill.security.PinPreferences
import com.melsavo.zerofill.ui.security.PinLockScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the PIN setup flow. PinLockScreen hands back "pin::::question::::answer"; the PIN and the
 * security question are stored, then the dialog closes.
 */
@Composable
internal fun PinSetupDialog(
    scope: CoroutineScope,
    context: Context,
    showPinSetup: MutableState<Boolean>,
) {
    PinLockScreen(
        isSetup = true,
        onPinEntered = { result ->
            val (pin, question, answer) = result.split("::::", limit = 3)
            scope.launch {
                PinPreferences.setPin(context, pin)
                PinPreferences.setSecurityQuestion(context, question, answer)
                showPinSetup.value = false
            }
        },
        onCancel = { showPinSetup.value = false }
    )
}
