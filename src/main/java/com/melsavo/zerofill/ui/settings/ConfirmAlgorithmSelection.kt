/*
 * Confirms an algorithm choice from the settings dialog. launchChoice builds a
 * ConfirmAlgorithmSelection and runs it at once in the caller's coroutine. That run stores the
 * selected id through ShredPreferences, hands the chosen algorithm to the caller, and then asks
 * for the dialog to close.
 */
package com.melsavo.zerofill.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.shred.ShredPreferences

import kotlinx.coroutines.CoroutineScope

/** Enregistre l'identifiant sélectionné, transmet l'algorithme choisi puis ferme la boîte de dialogue. */
private class ConfirmAlgorithmSelection(
    private val context: Context,
    private val onAlgorithmChosen: (ShredAlgorithm) -> Unit,
    private val chosen: ShredAlgorithm,
    private val onDismissRequest: () -> Unit,
    private val selectedId: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is never read, so all three steps run in the calling coroutine.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The stored id is read from selectedId, not from chosen, so it is whatever the list
        // currently marks as selected.
        ShredPreferences.setLastAlgorithmId(context, selectedId.value)
        onAlgorithmChosen(chosen)
        onDismissRequest()
    }
}

/**
 * Starts no new coroutine: the receiver is passed as the scope, and the whole sequence finishes
 * before this function returns.
 */
internal suspend fun CoroutineScope.launchChoice(
    context: Context,
    onAlgorithmChosen: (ShredAlgorithm) -> Unit,
    chosen: ShredAlgorithm,
    onDismissRequest: () -> Unit,
    selectedId: MutableState<String>,
) = ConfirmAlgorithmSelection(context, onAlgorithmChosen, chosen, onDismissRequest, selectedId)(this)
