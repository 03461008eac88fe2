/*
 * Shows a modal list of the standard shred algorithms for the files about to be wiped and reports
 * which one the user taps. The header takes the file count and the pre-summed byte total from the
 * caller. Each row shows a time estimate from the caller's calculator and a pass-count badge. The
 * highlighted row comes from the stored last-algorithm preference, not from taps, so the highlight
 * moves only if the caller saves the new id. Tapping a row calls only onAlgorithmSelected, so
 * closing the dialog is left to the caller.
 */
package com.melsavo.zerofill.ui.dialogs

import android.text.format.Formatter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.shred.ShredPreferences
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.Navy
import com.melsavo.zerofill.ui.theme.NavyLight
import com.melsavo.zerofill.ui.theme.TextGray
import com.melsavo.zerofill.ui.theme.TextWhite
import java.io.File

/**
 * The caller passes totalSize already summed; it is not derived from selectedFiles.
 * calculateEstimation receives that byte total and an algorithm's pass count, and returns the
 * ready-made label shown under the row.
 */
@Composable
fun AlgorithmSelectionDialog(
    selectedFiles: List<File>,
    totalSize: Long,
    onAlgorithmSelected: (String) -> Unit,
    onDismiss: () -> Unit,
    calculateEstimation: (Long, Int) -> String,
) {
    val algorithms = ShredAlgorithm.standardAlgorithms
    val context = LocalContext.current
    // Until the preference flow emits, "zero_filler" counts as the current id. A row is marked
    // only when its id equals this string exactly, so an unknown stored id leaves every row
    // unmarked.
    val currentAlgoId by ShredPreferences.getLastAlgorithmId(context).collectAsState(initial = "zero_filler")

    Dialog(onDismissRequest = onDismiss) {
        // The 650dp height cap keeps a long algorithm list scrolling inside the card instead of
        // stretching the dialog.
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = NavyLight),
            border = BorderStroke(1.dp, CyanNeon.copy(alpha = 0.5f)),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp)
        ) {
            Column(modifier = Modifier.padding(top = 24.dp, bottom = 16.dp)) {
                Column(
                    modifier = Modifier.padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.Shield, null, modifier = Modifier.size(32.dp), tint = CyanNeon)
                    Spacer(Modifier.height(12.dp))
                    Text("Security Standard", style = MaterialTheme.typography.headlineSmall, color = TextWhite, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    // Formatter.formatFileSize turns the byte total into a unit string that
                    // depends on the device locale and Android version.
                    Text("${selectedFiles.size} files • ${Formatter.formatFileSize(LocalContext.current, totalSize)}", style = MaterialTheme.typography.bodyMedium, color = TextGray)
                }

                Spacer(Modifier.height(24.dp))
                HorizontalDivider(thickness = 2.dp, color = Navy)

                // A weight with fill = false lets the list shrink to its content when short. When
                // long, it takes only the space left under the height cap, which keeps the Cancel
                // button on screen.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false)
                ) {
                    items(algorithms) { algorithm ->
                        val selected = algorithm.id == currentAlgoId
                        // The estimate is recomputed for every row on each recomposition. The pass
                        // count is the length of passPattern; for example, a three-entry pattern
                        // on 1 GiB calls calculateEstimation(1073741824, 3).
                        val estimation = calculateEstimation(totalSize, algorithm.passPattern.size)

                        AlgorithmItem(
                            algorithm = algorithm,
                            selected = selected,
                            estimation = estimation,
                            onClick = { onAlgorithmSelected(algorithm.id) }
                        )
                        // This divider follows every item, including the last, so a rule always
                        // sits above the bottom spacer.
                        HorizontalDivider(thickness = 1.dp, color = Navy)
                    }
                }

                Spacer(Modifier.height(16.dp))

                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                ) {
                    Text("CANCEL", color = TextGray)
                }
            }
        }
    }
}

/**
 * The whole row is the click target. The selected flag changes the background tint, the radio
 * icon, the title colour and the estimate colour, all in step.
 */
@Composable
fun AlgorithmItem(
    algorithm: ShredAlgorithm,
    selected: Boolean,
    estimation: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(if (selected) CyanNeon.copy(alpha = 0.05f) else Color.Transparent)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
            null,
            modifier = Modifier.size(24.dp),
            tint = if (selected) CyanNeon else TextGray.copy(alpha = 0.5f)
        )
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets a long title give up width so the badge after it is not pushed
                // off the row.
                Text(
                    text = algorithm.title,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (selected) CyanNeon else TextWhite,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Spacer(Modifier.width(8.dp))

                val passCount = algorithm.passPattern.size
                SecurityBadge(passCount)
            }
            
            Spacer(Modifier.height(4.dp))
            
            // Subtitles are cut to two lines with an ellipsis so rows stay close in height.
            Text(
                text = algorithm.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = TextGray,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(Modifier.height(6.dp))
            Text(
                text = "⏱ $estimation",
                style = MaterialTheme.typography.labelSmall,
                color = if (selected) CyanNeon else Color.Yellow.copy(alpha = 0.8f),
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Tiers are checked from the highest threshold down, so the first match wins. For example, 35 or
 * more passes takes the first branch, 7 takes the second, 3 to 6 the third, and 0 to 2 fall to the
 * last. Only the chosen branch's colour styles the badge, whose text shows the raw pass count.
 */
@Composable
fun SecurityBadge(passCount: Int) {
    val (tag, color) = when {
        passCount >= 35 -> "EXTREME" to Color(0xFF00FF00)
        passCount >= 7 -> "HIGH" to Color(0xFFFF8800)
        passCount >= 3 -> "STANDARD" to Color(0xFF00CCFF)
        else -> "BASIC" to Color(0xFF888888)
    }
    // One colour drives three layers: the fill at 15% alpha, the border at 50%, and the text at
    // full strength, so each tier reads as a single hue.
    Surface(
        color = color.copy(alpha = 0.15f),
        shape = RoundedCornerShape(4.dp),
        border = BorderStroke(1.dp, color.copy(alpha = 0.5f))
    ) {
        Text(
            text = "$passCount PASSES",
            style = MaterialTheme.typography.labelSmall,
            color = color,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
