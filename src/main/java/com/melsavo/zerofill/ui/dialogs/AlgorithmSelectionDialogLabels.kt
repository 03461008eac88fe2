/*
 * Holds a gray cancel label typed as RowScope content, the lambda shape Material3 buttons take.
 */
package com.melsavo.zerofill.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melsavo.zerofill.ui.theme.TextGray

internal val AlgorithmSelectionCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CANCEL", color = TextGray)
}
