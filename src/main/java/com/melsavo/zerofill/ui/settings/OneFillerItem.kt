/*
 * Draws the one-filler row of the algorithm list. It builds a ShredAlgorithm.OneFiller with the
 * current pass count, shows it through AlgorithmItem as selected when selectedId holds
 * "one_filler", and draws a one-dp navy divider below it.
 */
package com.melsavo.zerofill.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.ui.theme.Navy

internal class OneFillerItem(
    private val selectedId: MutableState<String>,
    private val passesCount: State<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading passesCount.value inside this composable makes the row recompose when the pass
        // count changes.
        val algo = ShredAlgorithm.OneFiller(passesCount.value)
        // Tapping the row writes the same literal id that the selected check compares against, so
        // the row shows as selected on the next recomposition.
        AlgorithmItem(
            algo = algo,
            selected = selectedId.value == "one_filler",
            onSelect = { selectedId.value = "one_filler" }
        )
        HorizontalDivider(color = Navy, thickness = 1.dp)
    }
}
