/*
 * Draws a blocking progress overlay from the view model's activeJobs list. It shows nothing when
 * the list is empty; otherwise it shows one card per job and a single CANCEL button under them.
 * Each card reads the job's state type, its optional progress (current file, pass numbers,
 * fraction) and its timer text. The overlay holds no state of its own, and every change arrives
 * through the collected flow.
 */
package com.melsavo.zerofill

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melsavo.zerofill.ui.ShredViewModel
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.NavyDark
import com.melsavo.zerofill.ui.theme.NavyLight
import com.melsavo.zerofill.ui.theme.TextGray
import com.melsavo.zerofill.ui.theme.TextWhite

/**
 * Full-size overlay shown while any shred job runs. It consumes every tap, so the screen beneath
 * can't be used until the jobs end or are cancelled.
 */
@Composable
fun ShredProgressOverlay(viewModel: ShredViewModel) {
    val activeJobs by viewModel.activeJobs.collectAsState()
    // Returning before the Box removes the overlay and its tap blocking in the same step.
    if (activeJobs.isEmpty()) return

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NavyDark.copy(alpha = 0.92f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            activeJobs.forEach { job ->
                val progress = job.state.progress
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(NavyLight, MaterialTheme.shapes.large)
                        .padding(16.dp)
                ) {
                    Text(job.state.type, style = MaterialTheme.typography.titleMedium, color = CyanNeon, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // Kept to one line, so long paths are cut with an ellipsis.
                    Text(progress?.currentFile ?: "Starting...", color = TextWhite, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (progress != null) {
                        // Reads like "Pass 2 of 3" from the reported values.
                        Text("Pass ${progress.currentPass} of ${progress.totalPasses}", color = TextGray, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(
                        progress = { progress?.progressPercent ?: 0f },
                        modifier = Modifier.fillMaxWidth(),
                        color = CyanNeon,
                        trackColor = NavyDark
                    )
                    Spacer(Modifier.height(8.dp))
                    // Shows the timer text as the job provides it, with no formatting here.
                    Text(job.timer, color = TextGray, style = MaterialTheme.typography.bodySmall)
                }
            }
            Button(
                onClick = { viewModel.cancelShredding() },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
            ) { Text("CANCEL", color = Color.White, fontWeight = FontWeight.Bold) }
        }
    }
}
