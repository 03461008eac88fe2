package com.melsavo.zerofill.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.ui.theme.Navy

/**
 * Composable function representing an item in the shredding algorithm dialog.
 *
 * @param items List of shredding algorithms.
 * @param selectedIdState Mutable state holding the currently selected algorithm ID.
 * @param index Position of the displayed algorithm in [items].
 */
@Composable
fun LazyItemScope.ShredAlgorithmItem(
    items: List<ShredAlgorithm>,
    selectedIdState: MutableState<String>,
    index: Int,
) {
    // Delegating to the shared state makes the assignment in the click handler update the
    // selection seen by every item, so all items recompose when it changes.
    var selectedId by selectedIdState
    val algorithm = items[index]
    // Selection is decided by id equality alone, so two algorithms sharing an id would both show
    // as selected.
    val isSelected = selectedId == algorithm.id

    // Selecting the item stores its id as the current selection.
    val onSelectAlgorithm = remember(selectedIdState, algorithm) {
        { selectedId = algorithm.id }
    }

    AlgorithmItem(
        algo = algorithm,
        selected = isSelected,
        onSelect = onSelectAlgorithm,
    )

    HorizontalDivider(thickness = 1.dp, color = Navy)
}
