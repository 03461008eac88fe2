/*
 * Shows a low-battery confirmation driven by the view model's showBatteryWarning flow. CONTINUE
 * calls confirmBatteryWarning, while CANCEL and a dismiss request both call dismissBatteryWarning,
 * so the view model alone decides what each answer does to the pending wipe.
 */
package com.melsavo.zerofill

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import com.melsavo.zerofill.ui.ShredViewModel
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.NavyLight
import com.melsavo.zerofill.ui.theme.TextGray
import com.melsavo.zerofill.ui.theme.TextWhite

/**
 * Asks before a wipe starts on low battery while not charging.
 */
@Composable
fun BatteryWarningDialog(viewModel: ShredViewModel) {
    val show by viewModel.showBatteryWarning.collectAsState()
    // Nothing is composed while the flag is false, so the dialog closes only when the view model
    // clears the flag after either call.
    if (!show) return

    // A back press or outside tap is handled the same as CANCEL.
    AlertDialog(
        onDismissRequest = { viewModel.dismissBatteryWarning() },
        icon = { Icon(Icons.Default.BatteryAlert, null, tint = Color(0xFFFF8800)) },
        title = { Text("Low Battery") },
        text = {
            Text("The battery is below 30% and not charging. If the wipe is interrupted, data may be left only partly erased.")
        },
        confirmButton = {
            TextButton(onClick = { viewModel.confirmBatteryWarning() }) { Text("CONTINUE", color = CyanNeon) }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.dismissBatteryWarning() }) { Text("CANCEL", color = TextGray) }
        },
        containerColor = NavyLight,
        titleContentColor = TextWhite,
        textContentColor = TextGray
    )
}
