/*
 * Supplies a bold white done label shaped as button RowScope content.
 */
package com.melsavo.zerofill.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * As a top-level val, this lambda is built once and reused.
 */
internal val CompletionDoneLabel: @Composable RowScope.() -> Unit = {
    Text(text = "DONE", color = Color.White, fontWeight = FontWeight.Bold)
}
