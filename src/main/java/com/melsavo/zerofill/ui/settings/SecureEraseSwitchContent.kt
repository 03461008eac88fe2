package com.melsavo.zerofill.ui.settings

import android.content.Context
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.melsavo.zerofill.shred.ShredPreferences
import com.melsavo.zerofill.ui.theme.cyanNeon
import com.melsavo.zerofill.ui.theme.navyDark
import com.melsavo.zerofill.ui.theme.textGray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Trailing switch for the secure-erase row. It reads secureEraseState on every composition, so the
 * switch only moves when that state changes, not on tap.
 */
internal class SecureEraseSwitchContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val secureEraseState: State<Boolean>,
    private val showSecureEraseWarningState: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C199@8127L313,206@8490L268,197@8030L750:SettingsScreen.kt#q50pwq")
        // Nothing changed since the last composition: reuse the previous output.
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1686225489,
                changed,
                -1,
                "com.melsavo.zerofill.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:197)",
            )
        }

        Switch(
            checked = secureEraseState.value,
            onCheckedChange = { enabled ->
                if (!enabled) {
                    // Switching off is never written here. It only raises the warning, so the
                    // switch stays on until that warning is acted on.
                    showSecureEraseWarningState.value = true
                } else {
                    // Switching on needs no confirmation; the preference write runs in a coroutine
                    // on scope.
                    scope.launch {
                        ShredPreferences.setSecureEraseMode(context, true)
                    }
                }
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = cyanNeon,
                checkedTrackColor = navyDark,
                uncheckedThumbColor = textGray,
                uncheckedTrackColor = navyDark,
            ),
        )

        // Closes the trace section opened above, only when tracing is active.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
