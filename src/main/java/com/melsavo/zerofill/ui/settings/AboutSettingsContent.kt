/*
 * Renders the About section of settings as three tappable rows separated by dividers. The first
 * row passes its tap to the caller's onOpenAbout. The other two rows open fixed web pages through
 * ACTION_VIEW intents started from the supplied context.
 */
package com.melsavo.zerofill.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable

@Composable
internal fun AboutSettingsContent(
    appVersion: String,
    onOpenAbout: () -> Unit,
    context: Context
) {
    SettingsItem(
        title = "About",
        subtitle = "$appVersion - Tap for details",
        onClick = onOpenAbout
    )

    SettingsDivider()

    SettingsItem(
        title = "Privacy Policy",
        subtitle = null,
        onClick = {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/apps/zerofill/#privacy"))
            )
        }
    )

    SettingsDivider()

    SettingsItem(
        title = "Terms of Service",
        subtitle = null,
        onClick = {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/apps/zerofill/"))
            )
        }
    )
}
