/*
 * Supplies a bold done label as button RowScope content.
 */
package com.melsavo.zerofill.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * The text is black here, while the completion done label uses white.
 */
internal val PermissionDoneLabel: @Composable RowScope.() -> Unit = {
    Text(text = "DONE", color = Color.Black, fontWeight = FontWeight.Bold)
}
