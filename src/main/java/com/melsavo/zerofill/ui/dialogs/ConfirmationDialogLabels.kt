/*
 * Pairs a gray cancel label with a bold white shred-now label, both as button RowScope content.
 */
package com.melsavo.zerofill.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.melsavo.zerofill.ui.theme.TextGray

internal val ConfirmationCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CANCEL", color = TextGray)
}

/**
 * Bold white text sets this apart as the stronger action beside the gray cancel.
 */
internal val ConfirmationShredNowLabel: @Composable RowScope.() -> Unit = {
    Text(text = "SHRED NOW", color = Color.White, fontWeight = FontWeight.Bold)
}
