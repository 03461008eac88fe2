/*
 * Explains the need for all-files access inside DialogCard and offers a single full-width DONE
 * button. Nothing here requests the permission. Pressing DONE only calls onConfirm, so opening
 * settings and hiding the dialog is up to the caller. There is no cancel button, so apart from
 * onConfirm the only way out is a back press or an outside tap, which reach onDismiss through
 * DialogCard.
 */
package com.melsavo.zerofill.ui.dialogs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.TextGray

/**
 * Explains why all-files access is needed before the system settings page is opened.
 */
@Composable
fun PermissionDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A centred title matches the centred body text, so a long title that wraps lines up with it.
    DialogCard(onDismiss = onDismiss, icon = Icons.Default.FolderOpen, iconTint = CyanNeon, title = "Storage Access Required", titleAlign = TextAlign.Center) {
        Text(
            "ZeroFill needs All Files Access to read, overwrite and delete files anywhere on your storage. Please allow it on the next screen.",
            style = MaterialTheme.typography.bodyMedium,
            color = TextGray,
            textAlign = TextAlign.Center
        )
        // A wider gap than the 12dp ones inside DialogCard sets the button apart from the text.
        Spacer(Modifier.height(24.dp))
        // PermissionDoneLabel is black, so it reads against this CyanNeon container.
        Button(
            onClick = onConfirm,
            colors = ButtonDefaults.buttonColors(containerColor = CyanNeon),
            modifier = Modifier.fillMaxWidth(),
            content = PermissionDoneLabel
        )
    }
}
