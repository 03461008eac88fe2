package com.melsavo.zerofill.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melsavo.zerofill.ui.theme.TextGray

/**
 * RowScope receiver lets this cancel label fill a Material3 button's content slot.
 */
internal val `lambda-1$com_melsavo_zerofill_ui_dialogs_AlgorithmSelectionDialogKt`: @Composable() (RowScope.() -> Unit) = @Composable { 
    Text(text = "CANCEL", color = TextGray)
}
