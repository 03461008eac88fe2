/*
 * Draws the random-filler row of the algorithm list. It builds a ShredAlgorithm.RandomFiller from
 * the current pass count and marks it selected when selectedId equals "random_filler". Unlike the
 * other rows, it draws no divider.
 */
package com.melsavo.zerofill.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melsavo.zerofill.shred.ShredAlgorithm

internal class RandomFillerItem(
    private val selectedId: MutableState<String>,
    private val passesCount: State<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A new algorithm object is built on each recomposition, using the latest pass count.
        val algo = ShredAlgorithm.RandomFiller(passesCount.value)
        AlgorithmItem(
            algo = algo,
            selected = selectedId.value == "random_filler",
            onSelect = { selectedId.value = "random_filler" }
        )
    }
}
