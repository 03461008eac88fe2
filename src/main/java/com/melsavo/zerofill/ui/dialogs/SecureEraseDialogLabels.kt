/*
 * Holds a gray cancel label and a plain white confirm label, both as button RowScope content.
 */
package com.melsavo.zerofill.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.melsavo.zerofill.ui.theme.TextGray

internal val SecureEraseCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CANCEL", color = TextGray)
}

/**
 * Confirm sets no font weight, so Text's default weight applies.
 */
internal val SecureEraseConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CONFIRM", color = Color.White)
}
