/*
 * Runs the same confirm sequence under the name launchRewardedChoice. ConfirmAlgorithmSelectionAlt
 * stores selectedId's value through ShredPreferences, passes chosen to onAlgorithmChosen, then
 * calls onDismissRequest, all inside the caller's coroutine.
 */
package com.melsavo.zerofill.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.shred.ShredPreferences

import kotlinx.coroutines.CoroutineScope

private class ConfirmAlgorithmSelectionAlt(
    private val context: Context,
    private val onAlgorithmChosen: (ShredAlgorithm) -> Unit,
    private val chosen: ShredAlgorithm,
    private val onDismissRequest: () -> Unit,
    private val selectedId: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter is not used, so nothing here is launched separately.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        ShredPreferences.setLastAlgorithmId(context, selectedId.value)
        onAlgorithmChosen(chosen)
        onDismissRequest()
    }
}

/**
 * The receiver becomes the scope, and the call completes before returning.
 */
internal suspend fun CoroutineScope.launchRewardedChoice(
    context: Context,
    onAlgorithmChosen: (ShredAlgorithm) -> Unit,
    chosen: ShredAlgorithm,
    onDismissRequest: () -> Unit,
    selectedId: MutableState<String>,
) = ConfirmAlgorithmSelectionAlt(context, onAlgorithmChosen, chosen, onDismissRequest, selectedId)(this)
