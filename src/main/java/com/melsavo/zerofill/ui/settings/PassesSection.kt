/*
 * Shows a minus and plus stepper for the pass count, but only while selectedId holds one of the
 * three filler ids. For any other id it emits nothing. The displayed number comes from
 * passesCount, which the caller reads from storage. Each tap writes the shown value plus or minus
 * one through ShredPreferences in a coroutine, so the number on screen changes only once the
 * stored value is emitted back.
 */
package com.melsavo.zerofill.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melsavo.zerofill.shred.ShredPreferences
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.TextWhite

import kotlinx.coroutines.launch

/**
 * Pass count controls, shown only while a filler algorithm is selected. Each tap stores the new
 * count, which ShredPreferences keeps within 1 to 35.
 */
@Composable
fun PassesSection(
    selectedId: MutableState<String>,
    passesCount: State<Int>,
) {
    // These ids must match the ones ShredNoteSection treats as fillers, or the stepper and the
    // note will disagree.
    if (selectedId.value in setOf("zero_filler", "one_filler", "random_filler")) {
        val context = LocalContext.current
        // The scope belongs to this composition. If the section leaves composition, for example
        // after switching to a standard algorithm, its pending writes are cancelled.
        val scope = rememberCoroutineScope()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "Passes", color = TextWhite, modifier = Modifier.weight(1f))
            // The new count is worked out from the value currently shown. Two taps before the
            // store emits therefore both write the same number: with 3 shown, two quick minus taps
            // both store 2.
            TextButton(onClick = { scope.launch { ShredPreferences.setPassesCount(context, passesCount.value - 1) } }) {
                Text(text = "-", color = CyanNeon, fontWeight = FontWeight.Bold)
            }
            Text(text = "${passesCount.value}", color = CyanNeon, fontWeight = FontWeight.Bold)
            TextButton(onClick = { scope.launch { ShredPreferences.setPassesCount(context, passesCount.value + 1) } }) {
                Text(text = "+", color = CyanNeon, fontWeight = FontWeight.Bold)
            }
        }
    }
}
