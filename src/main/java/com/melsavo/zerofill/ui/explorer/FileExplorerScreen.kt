/*
 * Lets the user walk the file tree and check files or folders to shred. Three pieces of local
 * state drive it. The current folder resets whenever the caller passes a different currentPath.
 * The checked set is cleared whenever the folder changes. The entry list is re-read from disk when
 * the folder or refreshKey changes. Tapping a folder row enters it and the up arrow moves to its
 * parent. The bottom button passes a snapshot of the checked entries to onFilesSelected and then
 * clears the selection.
 */
package com.melsavo.zerofill.ui.explorer

import android.os.Environment
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.NavyDark
import com.melsavo.zerofill.ui.theme.TextGray
import com.melsavo.zerofill.ui.theme.TextWhite
import java.io.File

/**
 * Browses folders from currentPath (a file opens at the folder holding it; null opens at external
 * storage) and hands the checked files and folders to onFilesSelected.
 */
@Composable
fun FileExplorerScreen(
    currentPath: File?,
    onFilesSelected: (List<File>) -> Unit,
    onBack: () -> Unit,
    refreshKey: Int,
) {
    // Needed by Formatter, which formats file sizes for the device locale.
    val context = LocalContext.current
    // Keyed on currentPath, so a new path from the caller discards any navigation done here, while
    // recompositions keep it. For example, a path ending in "Documents/a.txt" opens "Documents". A
    // file with no parent, or a null path, falls back to external storage.
    var folder by remember(currentPath) {
        mutableStateOf(
            currentPath?.let { if (it.isDirectory) it else it.parentFile }
                ?: Environment.getExternalStorageDirectory()
        )
    }
    // Keyed on the folder, so entering another folder clears the selection.
    var selected by remember(folder) { mutableStateOf(emptySet<File>()) }
    // Re-read when the folder changes or the caller bumps refreshKey (e.g. after shredding).
    val entries = remember(folder, refreshKey) {
        // listFiles returns null for an unreadable folder, which becomes an empty list. Sorting by
        // !isDirectory puts folders first because false sorts before true, then names follow
        // case-insensitively: "b", "A.txt" and a folder "Docs" come out as Docs, A.txt, b.
        folder.listFiles()
            ?.sortedWith(compareBy<File> { !it.isDirectory }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            ?: emptyList()
    }

    // The list area takes weight 1f, so the SHRED button stays pinned to the bottom however many
    // entries there are.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NavyDark)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextWhite)
            }
            // The full path is cut to one line with an ellipsis and takes the width left between
            // the two icon buttons.
            Text(
                text = folder.absolutePath,
                color = CyanNeon,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // parentFile is null only at the filesystem root, which disables the up button and
            // greys its icon.
            val parent = folder.parentFile
            IconButton(onClick = { if (parent != null) folder = parent }, enabled = parent != null) {
                Icon(Icons.Filled.ArrowUpward, contentDescription = "Up", tint = if (parent != null) TextWhite else TextGray)
            }
        }

        // An unreadable folder also lands here, because its null listing became an empty list.
        if (entries.isEmpty()) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("Empty folder", color = TextGray)
            }
        } else {
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(entries) { file ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = file.isDirectory) { folder = file }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            if (file.isDirectory) Icons.Filled.Folder else Icons.AutoMirrored.Filled.InsertDriveFile,
                            contentDescription = null,
                            tint = if (file.isDirectory) CyanNeon else TextGray
                        )
                        Spacer(Modifier.width(16.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(file.name, color = TextWhite, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // A folder's subtitle counts its direct children by listing it during
                            // composition, and an unreadable folder shows "0 items". A file shows
                            // its size in bytes, formatted, for example as "64 kB".
                            Text(
                                if (file.isDirectory) "${file.listFiles()?.size ?: 0} items"
                                else Formatter.formatFileSize(context, file.length()),
                                color = TextGray,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Each toggle builds a new set rather than changing the old one, so the
                        // state write triggers recomposition. Adding an entry that is already
                        // checked, or removing one that is not, leaves the set unchanged.
                        Checkbox(
                            checked = file in selected,
                            onCheckedChange = { checked -> selected = if (checked) selected + file else selected - file },
                            colors = CheckboxDefaults.colors(checkedColor = CyanNeon, uncheckedColor = TextGray, checkmarkColor = NavyDark)
                        )
                    }
                }
            }
        }

        // The list is copied before the selection is cleared. The button is disabled while nothing
        // is checked, so onFilesSelected is not reached from here with an empty list.
        Button(
            onClick = {
                onFilesSelected(selected.toList())
                selected = emptySet()
            },
            enabled = selected.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = CyanNeon),
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // The label shows the current selection size, for example "SHRED (3)" with three
            // entries checked.
            Text("SHRED (${selected.size})", color = NavyDark, fontWeight = FontWeight.Bold)
        }
    }
}
