/*
 * Reports a screen view to Firebase Analytics whenever the shown destination changes. Each
 * destination maps to a fixed screen name, which is sent through Analytics.logScreenView.
 */
package com.melsavo.zerofill.firebase.analytics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.melsavo.zerofill.ZeroFillDestination
import com.google.firebase.analytics.FirebaseAnalytics

@Composable
fun FirebaseAnalyticsTracker(currentDestination: ZeroFillDestination) {
    val context = LocalContext.current
    val analytics = remember { FirebaseAnalytics.getInstance(context) }

    // Keyed on currentDestination, so one event is logged on first composition and on each
    // destination change, not on every recomposition.
    LaunchedEffect(currentDestination) {
        // This when has no else branch, so a new destination value will not compile until it gets
        // a name here.
        val screenName = when (currentDestination) {
            ZeroFillDestination.HOME -> "Home Screen"
            ZeroFillDestination.SETTINGS -> "Settings Screen"
            ZeroFillDestination.FILE_EXPLORER -> "File Explorer"
            ZeroFillDestination.ABOUT -> "About Screen"
        }
        Analytics.logScreenView(context, screenName, "MainActivity")
    }
}
