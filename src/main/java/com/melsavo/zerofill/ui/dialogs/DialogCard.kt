/*
 * Frames every dialog built on it as a Material3 Dialog holding a rounded navy Card, inside which
 * a centred column stacks the icon, the bold title and then the caller's own content lambda.
 * PermissionDialog and SecureEraseDialog pass their text and buttons as that content. The card has
 * no close control of its own. Closing on back, on an outside tap or after a button press is left
 * to the caller through onDismiss and its own state.
 */
package com.melsavo.zerofill.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.NavyLight
import com.melsavo.zerofill.ui.theme.TextWhite

/**
 * The rounded navy card the dialogs share: icon, bold title, then the dialog's own content.
 */
@Composable
internal fun DialogCard(
    onDismiss: () -> Unit,
    icon: ImageVector,
    iconTint: Color,
    title: String,
    iconSize: Dp = 32.dp,
    borderColor: Color = CyanNeon,
    titleColor: Color = TextWhite,
    titleAlign: TextAlign? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // onDismissRequest fires on back or on a tap outside the card, but the Dialog stays up until
    // the caller stops composing it.
    Dialog(onDismissRequest = onDismiss) {
        // The border colour is drawn at half alpha, so the default CyanNeon border and any
        // override both show at 50%.
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = NavyLight),
            border = BorderStroke(1.dp, borderColor.copy(alpha = 0.5f)),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The icon has no content description because the title beside it carries the
                // meaning.
                Icon(icon, null, modifier = Modifier.size(iconSize), tint = iconTint)
                Spacer(Modifier.height(12.dp))
                // A null titleAlign keeps Text's default start alignment. PermissionDialog passes
                // Center so its title stays centred when it wraps.
                Text(title, style = MaterialTheme.typography.headlineSmall, color = titleColor, fontWeight = FontWeight.Bold, textAlign = titleAlign)
                Spacer(Modifier.height(12.dp))
                // Content runs in the column's ColumnScope, so callers can use weight and column
                // alignment on their own children.
                content()
            }
        }
    }
}
