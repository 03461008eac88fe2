/*
 * Builds the navigation drawer sheet. It holds a title and fixed Home and Settings entries, which
 * report a ZeroFillDestination through onSelectDestination. Below them is one entry per volume in
 * storageVolumes, which passes the volume's root as a File to onBrowseVolume. The caller decides
 * what each selection does, and one itemColors object styles every entry.
 */
package com.melsavo.zerofill

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melsavo.zerofill.ui.ShredViewModel
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.NavyDark
import com.melsavo.zerofill.ui.theme.NavyLight
import com.melsavo.zerofill.ui.theme.TextGray
import com.melsavo.zerofill.ui.theme.TextWhite
import java.io.File

/**
 * Navigation drawer: Home, Settings and one entry per storage volume.
 */
@Composable
fun ZeroFillDrawer(
    storageVolumes: List<ShredViewModel.StorageVolume>,
    viewModel: ShredViewModel,
    onSelectDestination: (ZeroFillDestination) -> Unit,
    checkAndRequest: ((() -> Unit)) -> Unit,
    onBrowseVolume: (File) -> Unit,
) {
    // Only unselected colors are set, because every item passes selected = false and so is never
    // drawn highlighted.
    val itemColors = NavigationDrawerItemDefaults.colors(
        unselectedContainerColor = NavyDark,
        unselectedTextColor = TextWhite,
        unselectedIconColor = CyanNeon,
    )
    // The sheet stacks its content vertically in the order written.
    ModalDrawerSheet(drawerContainerColor = NavyDark) {
        Text(
            "ZeroFill",
            style = MaterialTheme.typography.headlineSmall,
            color = CyanNeon,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(24.dp)
        )
        HorizontalDivider(color = NavyLight)
        Spacer(Modifier.height(8.dp))
        NavigationDrawerItem(
            label = { Text("Home") },
            icon = { Icon(Icons.Default.Home, null) },
            selected = false,
            onClick = { onSelectDestination(ZeroFillDestination.HOME) },
            colors = itemColors,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        NavigationDrawerItem(
            label = { Text("Settings") },
            icon = { Icon(Icons.Default.Settings, null) },
            selected = false,
            onClick = { onSelectDestination(ZeroFillDestination.SETTINGS) },
            colors = itemColors,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        Spacer(Modifier.height(8.dp))
        HorizontalDivider(color = NavyLight)
        Text(
            "STORAGE",
            style = MaterialTheme.typography.labelMedium,
            color = TextGray,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp)
        )
        // Entries follow the order of storageVolumes. An empty list leaves only the STORAGE header
        // under the divider.
        storageVolumes.forEach { volume ->
            NavigationDrawerItem(
                label = { Text(volume.name) },
                icon = { Icon(Icons.Default.Storage, null) },
                selected = false,
                onClick = { onBrowseVolume(File(volume.path)) },
                colors = itemColors,
                modifier = Modifier.padding(horizontal = 12.dp)
            )
        }
    }
}
