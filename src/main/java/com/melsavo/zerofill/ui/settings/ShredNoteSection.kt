/*
 * Builds a one-line note from the selected id. The three filler ids get a line with the stored
 * pass count, and any other id gets a generic line that points to the standard's own passes.
 */
package com.melsavo.zerofill.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melsavo.zerofill.ui.theme.TextGray

/** A short note on what the selected algorithm does to each file. */
@Composable
fun ShredNoteSection(
    selectedId: MutableState<String>,
    passesCount: State<Int>,
) {
    // The filler ids must match PassesSection's. For example, a stored count of 3 gives "Each file
    // is overwritten 3 time(s) before deletion."
    val note = when (selectedId.value) {
        "zero_filler", "one_filler", "random_filler" ->
            "Each file is overwritten ${passesCount.value} time(s) before deletion."
        else -> "Each file is overwritten with the passes of the selected standard before deletion."
    }
    // Horizontal padding of 24dp lines the note up with the algorithm rows and the passes row.
    Text(
        text = note,
        style = MaterialTheme.typography.bodySmall,
        color = TextGray,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp)
    )
}
