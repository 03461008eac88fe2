package com.melsavo.zerofill.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.shred.ShredPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings list body with the secure-erase toggle, algorithm picker and cache clearing, separated
 * by dividers. currentAlgo is fixed per instance, so the subtitle shows the value passed in.
 */
internal class SettingsContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val secureEraseState: State<Boolean>,
    private val currentAlgo: ShredAlgorithm,
    private val showSecureEraseWarningState: MutableState<Boolean>,
    private val showAlgorithmDialogState: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer,
            "C196@8008L790,214@8826L255,193@7861L1234,223@9121L17,228@9275L30,225@9152L167,231@9345L17,236@9517L664,233@9376L819:SettingsScreen.kt#q50pwq",
        )
        // Nothing changed since the last composition: reuse the previous output.
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                572305708,
                changed,
                -1,
                "com.melsavo.zerofill.ui.settings.SettingsScreen.<anonymous>.<anonymous> (SettingsScreen.kt:193)",
            )
        }

        // The lambda key 1686225489 matches the trace key used inside SecureEraseSwitchContent.
        SettingsItem(
            title = "Secure Erase Mode",
            subtitle = "Overwrite data before deletion",
            trailingContent = rememberComposableLambda(
                1686225489,
                true,
                SecureEraseSwitchContent(scope, context, secureEraseState, showSecureEraseWarningState),
            ),
            onClick = {
                if (secureEraseState.value) {
                    // Tapping the row follows the switch's rule: turning off goes through the
                    // warning, turning on writes directly.
                    showSecureEraseWarningState.value = true
                } else {
                    scope.launch {
                        ShredPreferences.setSecureEraseMode(context, true)
                    }
                }
            },
        )

        SettingsDivider()

        SettingsItem(
            title = "Algorithm",
            subtitle = currentAlgo.title,
            onClick = { showAlgorithmDialogState.value = true },
        )

        SettingsDivider()

        SettingsItem(
            title = "Clear Cache",
            subtitle = "Remove temporary shredder files",
            onClick = {
                scope.launch(Dispatchers.IO) {
                    // Deleting files blocks, so this runs on Dispatchers.IO. A thrown exception
                    // only changes which toast is shown.
                    try {
                        context.cacheDir.deleteRecursively()
                        // Toasts are shown from the main thread, hence the switch back for both
                        // outcomes.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Cache cleared successfully", Toast.LENGTH_SHORT).show()
                        }
                    } catch (_: Exception) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Failed to clear cache", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
