/*
 * Opens the algorithm picker as a card-styled dialog whose body is ShredAlgorithmColumnContent.
 * The picker gets the standard algorithm list and two states. selectedId is the local, not yet
 * confirmed choice, and passesCount comes from ShredPreferences. Both stored values arrive as
 * flows collected into Compose state. Until the store first emits, they show "zero_filler" and 1.
 */
package com.melsavo.zerofill.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.shred.ShredPreferences
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.NavyLight

/**
 * Dialog for picking the shred algorithm. The selection starts at the stored algorithm id;
 * confirming stores the new id, hands the algorithm to onAlgorithmSelected and closes.
 */
@Composable
fun ShredAlgorithmDialog(
    onDismiss: () -> Unit,
    onAlgorithmSelected: (ShredAlgorithm) -> Unit,
) {
    // Read outside the Dialog: inside it, LocalContext is the dialog's own context, not the
    // Activity the rewarded ad needs.
    val context = LocalContext.current
    // Handed down so the content can launch preference writes, which are cancelled when the dialog
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Until the first emission this reads "zero_filler", so the row for that id can appear
    // selected briefly before the stored choice loads.
    val lastAlgorithmId by ShredPreferences.getLastAlgorithmId(context).collectAsState(initial = "zero_filler")
    // Keyed on the stored id, so when that id arrives or changes the local selection resets to it
    // and drops any unconfirmed pick. For example, an initial "zero_filler" followed by a stored
    // "gutmann" makes selectedId "gutmann".
    val selectedId = remember(lastAlgorithmId) { mutableStateOf(lastAlgorithmId) }
    // Kept as a State rather than delegated, so the children read .value themselves and recompose
    // when the count changes.
    val passesCount = ShredPreferences.getPassesCount(context).collectAsState(initial = 1)

    Dialog(onDismissRequest = onDismiss) {
        // heightIn caps the card at 650dp, so a long algorithm list has to fit or scroll inside
        // that height.
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = NavyLight),
            border = BorderStroke(1.dp, CyanNeon.copy(alpha = 0.5f)),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp)
        ) {
            ShredAlgorithmColumnContent(
                standardAlgos = ShredAlgorithm.standardAlgorithms,
                selectedId = selectedId,
                passesCount = passesCount,
                onDismissRequest = onDismiss,
                context = context,
                scope = scope,
                onAlgorithmChosen = onAlgorithmSelected,
            )
        }
    }
}
