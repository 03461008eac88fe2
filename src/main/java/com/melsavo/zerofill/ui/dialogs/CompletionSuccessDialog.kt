/*
 * Turns a CompletionState into a dialog. isSuccess picks one accent color and one icon, the title
 * and message come straight from the state, and both the DONE button and a dismiss request call
 * onDismiss.
 */
package com.melsavo.zerofill.ui.dialogs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melsavo.zerofill.ui.ShredViewModel
import com.melsavo.zerofill.ui.theme.SuccessGreen
import com.melsavo.zerofill.ui.theme.TextGray

/**
 * Reports the end of a run: green with a check on success, orange with a cancel mark otherwise.
 */
@Composable
fun CompletionSuccessDialog(
    state: ShredViewModel.CompletionState,
    onDismiss: () -> Unit,
) {
    // The accent is reused for the icon, border, title and, at 0.3 alpha, the button background,
    // so one flag styles the whole dialog.
    val accent = if (state.isSuccess) SuccessGreen else Color(0xFFFF8800)

    DialogCard(
        onDismiss = onDismiss,
        icon = if (state.isSuccess) Icons.Default.CheckCircle else Icons.Default.Cancel,
        iconTint = accent,
        title = state.title,
        iconSize = 48.dp,
        borderColor = accent,
        titleColor = accent,
        titleAlign = TextAlign.Center
    ) {
        // The message is centered to match the centered title.
        Text(state.message, style = MaterialTheme.typography.bodyMedium, color = TextGray, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onDismiss,
            colors = ButtonDefaults.buttonColors(containerColor = accent.copy(alpha = 0.3f)),
            modifier = Modifier.fillMaxWidth(),
            content = CompletionDoneLabel
        )
    }
}
