/*
 * Renders one shred algorithm as a full-width clickable row: a radio-style mark, then the title,
 * subtitle and a pass count taken from the algorithm's pattern. Selection is not held here. The
 * caller decides selected and reacts to onSelect, so the row only mirrors the state it receives.
 */
package com.melsavo.zerofill.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.TextGray
import com.melsavo.zerofill.ui.theme.TextWhite

/** One selectable algorithm row: title, subtitle and pass count, with a mark when selected. */
@Composable
fun AlgorithmItem(
    algo: ShredAlgorithm,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // clickable comes before padding, so the whole padded area, text included, selects the row and
    // shows the ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The filled check and the empty ring act as a radio mark, turning cyan when selected and
        // grey otherwise.
        Icon(
            imageVector = if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (selected) CyanNeon else TextGray
        )
        Spacer(modifier = Modifier.width(16.dp))
        // Weight 1f gives the text column all the width left after the icon, so a long subtitle
        // wraps instead of pushing past the row.
        Column(modifier = Modifier.weight(1f)) {
            // Only the title and the pass line change colour with selection, while the subtitle
            // stays grey either way.
            Text(
                text = algo.title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
                color = if (selected) CyanNeon else TextWhite
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = algo.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = TextGray
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The count is the size of passPattern, so a pattern of three entries reads "3
            // PASSES". This count does not use the pass setting that PassesSection stores.
            Text(
                text = "${algo.passPattern.size} PASSES",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = if (selected) CyanNeon else TextGray
            )
        }
    }
}
