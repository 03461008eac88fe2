package com.melsavo.zerofill.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.melsavo.zerofill.ui.ShredViewModel
import com.melsavo.zerofill.ui.theme.NavyLight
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
    val accent = if (state.isSuccess) SuccessGreen else Color(0xFFFF8800)

    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = NavyLight),
            border = BorderStroke(1.dp, accent.copy(alpha = 0.5f)),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    if (state.isSuccess) Icons.Default.CheckCircle else Icons.Default.Cancel,
                    null,
                    modifier = Modifier.size(48.dp),
                    tint = accent
                )
                Spacer(Modifier.height(12.dp))
                Text(state.title, style = MaterialTheme.typography.headlineSmall, color = accent, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Text(state.message, style = MaterialTheme.typography.bodyMedium, color = TextGray, textAlign = TextAlign.Center)
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = onDismiss,
                    colors = ButtonDefaults.buttonColors(containerColor = accent.copy(alpha = 0.3f)),
                    modifier = Modifier.fillMaxWidth(),
                    content = `lambda-1$com_melsavo_zerofill_ui_dialogs_CompletionSuccessDialogKt`
                )
            }
        }
    }
}
