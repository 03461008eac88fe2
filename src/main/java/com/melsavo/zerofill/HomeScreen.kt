/*
 * Lays out the home screen from two view-model flows: storageVolumes fills a list of cards, and
 * hasStoragePermission decides whether a grant prompt sits above it. Every storage action goes
 * through onCheckAndRequest, which the caller supplies to either run the action at once or hold it
 * until access is granted. The wipe buttons don't start work directly; they hand
 * requestSecureErase a label, the volume and the start call as a callback. Tapping a card or the
 * explorer button passes navigation back to the caller through onFileClick and onRequestExplorer.
 */
package com.melsavo.zerofill

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melsavo.zerofill.ui.ShredViewModel
import com.melsavo.zerofill.ui.ads.BannerAd
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.Navy
import com.melsavo.zerofill.ui.theme.NavyDark
import com.melsavo.zerofill.ui.theme.NavyLight
import com.melsavo.zerofill.ui.theme.TextGray
import com.melsavo.zerofill.ui.theme.TextWhite
import java.io.File

/**
 * Main screen: the storage volumes with their usage and wipe actions, and the way into the file
 * explorer.
 */
@Composable
fun HomeScreen(
    viewModel: ShredViewModel,
    onRequestExplorer: () -> Unit,
    onCheckAndRequest: ((() -> Unit)) -> Unit,
    onFileClick: (File) -> Unit,
) {
    // Collected as state, so a new volume list or permission value recomposes the screen.
    val storageVolumes by viewModel.storageVolumes.collectAsState()
    val hasPermission by viewModel.hasStoragePermission.collectAsState()
    val context = LocalContext.current

    Column(modifier = Modifier.fillMaxSize().background(NavyDark)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("STORAGE", style = MaterialTheme.typography.titleMedium, color = TextWhite, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The manual refresh asks for feedback, while the refresh after a grant uses the
            // default.
            IconButton(onClick = { viewModel.refreshStorageInfo(showFeedback = true) }) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = CyanNeon)
            }
        }

        // The prompt only adds content above the list, and the list below is composed in either
        // case.
        if (!hasPermission) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Storage permission required", color = TextGray)
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = { onCheckAndRequest { viewModel.refreshStorageInfo() } },
                    colors = ButtonDefaults.buttonColors(containerColor = CyanNeon)
                ) { Text("GRANT ACCESS", color = NavyDark, fontWeight = FontWeight.Bold) }
            }
        }

        // weight(1f) gives the list whatever height the header, prompt, explorer button and banner
        // leave, so those stay on screen while the list scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(storageVolumes) { volume ->
                Card(
                    onClick = { onFileClick(File(volume.path)) },
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = NavyLight),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(volume.name, style = MaterialTheme.typography.titleMedium, color = TextWhite, fontWeight = FontWeight.Bold)
                        Text(volume.path, style = MaterialTheme.typography.bodySmall, color = TextGray)
                        Spacer(Modifier.height(12.dp))
                        LinearProgressIndicator(
                            progress = { if (volume.totalBytes > 0) volume.usedBytes.toFloat() / volume.totalBytes else 0f },
                            modifier = Modifier.fillMaxWidth(),
                            color = CyanNeon,
                            trackColor = Navy
                        )
                        Spacer(Modifier.height(8.dp))
                        // formatFileSize turns byte counts into locale-aware strings. Free space
                        // is shown as its own reported value rather than computed as total minus
                        // used.
                        Text(
                            "Total: ${Formatter.formatFileSize(context, volume.totalBytes)}  •  " +
                                "Used: ${Formatter.formatFileSize(context, volume.usedBytes)}  •  " +
                                "Free: ${Formatter.formatFileSize(context, volume.freeBytes)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = TextGray
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(
                                onClick = {
                                    onCheckAndRequest {
                                        // The label names the volume and the kind of wipe.
                                        // startWipeFreeSpace is passed as a callback, so whether
                                        // and when it runs is up to requestSecureErase.
                                        viewModel.requestSecureErase("${volume.name} Free Space", volume) {
                                            viewModel.startWipeFreeSpace(volume.path)
                                        }
                                    }
                                },
                                modifier = Modifier.weight(1f)
                            ) { Text("WIPE FREE SPACE", color = CyanNeon) }
                            Button(
                                onClick = {
                                    onCheckAndRequest {
                                        // Same flow as the free-space button, but the callback
                                        // starts a wipe of the whole volume at this path.
                                        viewModel.requestSecureErase("${volume.name} Full Storage", volume) {
                                            viewModel.startWipeFullStorage(volume.path)
                                        }
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                                modifier = Modifier.weight(1f)
                            ) { Text("WIPE FULL STORAGE", color = Color.White) }
                        }
                    }
                }
            }
        }

        // Calls onRequestExplorer directly, without the permission check that the wipe buttons go
        // through.
        Button(
            onClick = onRequestExplorer,
            colors = ButtonDefaults.buttonColors(containerColor = CyanNeon),
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        ) { Text("OPEN FILE EXPLORER", color = NavyDark, fontWeight = FontWeight.Bold) }

        // Placed last in the column, below the weighted list, so it stays pinned at the bottom of
        // the screen.
        BannerAd()
    }
}
