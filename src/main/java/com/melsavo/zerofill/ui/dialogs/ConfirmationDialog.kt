/*
 * Shows the final confirmation for a shred: the item count, the chosen algorithm's title and a
 * warning, with Cancel and Shred buttons. The dialog holds no state. onConfirm and onDismiss go
 * back to the caller, and DialogCard gets the same onDismiss as the Cancel button.
 */
package com.melsavo.zerofill.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.TextGray
import com.melsavo.zerofill.ui.theme.TextWhite

/**
 * Last check before the selected items are shredded with the chosen algorithm.
 */
@Composable
fun ConfirmationDialog(
    itemCount: Int,
    algorithmId: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Looks the id up in standardAlgorithms. An id not in that list is shown as-is, so an unknown
    // id "x" displays as "x".
    val algorithmTitle = ShredAlgorithm.standardAlgorithms.find { it.id == algorithmId }?.title ?: algorithmId

    DialogCard(onDismiss = onDismiss, icon = Icons.Default.DeleteForever, iconTint = Color(0xFFFF5252), title = "Confirm Shredding") {
        // Shows only the count, and singular and plural share the "item(s)" wording; for example,
        // 1 gives "1 item(s)".
        Text("$itemCount item(s) will be permanently erased", style = MaterialTheme.typography.bodyMedium, color = TextWhite, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(algorithmTitle, style = MaterialTheme.typography.bodySmall, color = CyanNeon, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text("This action cannot be undone.", style = MaterialTheme.typography.bodySmall, color = TextGray)
        Spacer(Modifier.height(24.dp))
        // Both buttons take weight 1f, so they split the row's width equally after the 8 dp gap.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onDismiss, modifier = Modifier.weight(1f), content = ConfirmationCancelLabel)
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                modifier = Modifier.weight(1f),
                content = ConfirmationShredNowLabel
            )
        }
    }
}
