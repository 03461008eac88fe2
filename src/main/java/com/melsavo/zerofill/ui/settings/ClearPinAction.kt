/*
 * Removes the app-lock PIN, hides the caller's PIN prompt through shared state, then confirms with
 * a short toast.
 */
package com.melsavo.zerofill.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melsavo.zerofill.security.PinPreferences

internal suspend fun clearPinAction(context: Context, showPinVerify: MutableState<Boolean>) {
    PinPreferences.clearPin(context)
    // This runs only after clearPin returns, so the prompt stays open if clearing throws.
    showPinVerify.value = false
    Toast.makeText(context, "App lock removed", Toast.LENGTH_SHORT).show()
}
