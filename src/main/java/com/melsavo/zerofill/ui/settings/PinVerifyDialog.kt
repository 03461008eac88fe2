package com.melsavo.zerofill.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melsavo.zerofill.ui.security.PinLockScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Asks for the current PIN before the lock is removed. The right PIN, or a verified security
 * answer, removes it; a wrong PIN only shows a message.
 */
@Composable
internal fun PinVerifyDialog(
    currentPin: State<String?>,
    scope: CoroutineScope,
    context: Context,
    showPinVerify: MutableState<Boolean>,
) {
    PinLockScreen(
        isSetup = false,
        onPinEntered = { pin ->
            if (pin == currentPin.value) {
                scope.launch { clearPinAction(context, showPinVerify) }
            } else {
                Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
        },
        onResetPin = { scope.launch { clearPinAction(context, showPinVerify) } }
    )
}
