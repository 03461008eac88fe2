/*
 * When invoked, sets selectedId to the algorithm's own id, so it can serve as the click action for
 * that algorithm's row.
 */
package com.melsavo.zerofill.ui.settings

import androidx.compose.runtime.MutableState

import com.melsavo.zerofill.shred.ShredAlgorithm

/** Sélectionne l'algorithme [algo] en enregistrant son identifiant. */
private class ShredAlgorithmSelectAction(
    private val algo: ShredAlgorithm,
    private val selectedId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedId.value = algo.id
    }
}
