/*
 * Renders a static about page over a navy background. The logo, name, installed version and a
 * one-line description are centered in a column, with a back button overlaid in the top-left
 * corner that calls onBack. The only runtime lookup is the version name, read once from the
 * package manager.
 */
package com.melsavo.zerofill.ui.about

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melsavo.zerofill.R
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.NavyDark
import com.melsavo.zerofill.ui.theme.TextGray
import com.melsavo.zerofill.ui.theme.TextWhite

/** Shows the logo, app name, installed version and what the app does. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Read the same way SettingsScreen reads it.
    val versionName = remember {
        try {
            // Flag 0 asks for the basic package info only.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) {
            "Unknown"
        }
    }

    // Box stacks its children, and children without an alignment sit at top-start, which is where
    // the back button ends up.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NavyDark)
    ) {
        // fillMaxSize with Arrangement.Center keeps the block vertically centered whatever the
        // screen height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Decorative image, so contentDescription is null and screen readers skip it.
            Image(painterResource(R.drawable.zerofill), contentDescription = null, modifier = Modifier.size(120.dp))
            Spacer(Modifier.height(16.dp))
            Text("ZeroFill", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = CyanNeon)
            Spacer(Modifier.height(8.dp))
            // Shows the version name string exactly as the package info returned it.
            Text("Version $versionName", style = MaterialTheme.typography.bodyMedium, color = TextGray)
            Spacer(Modifier.height(16.dp))
            Text(
                "Securely overwrites and deletes files and free space so they can't be recovered.",
                style = MaterialTheme.typography.bodyLarge,
                color = TextWhite,
                textAlign = TextAlign.Center
            )
        }
        // Drawn after the column so it sits on top of it.
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextWhite)
        }
    }
}
