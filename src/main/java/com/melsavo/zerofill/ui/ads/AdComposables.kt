package com.melsavo.zerofill.ui.ads

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.melsavo.zerofill.firebase.RemoteConfig
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/** Banner ad. Collapses to zero height when kill switch is off. */
@Composable
fun BannerAd(modifier: Modifier = Modifier) {
    // Returning before AndroidView means no AdView is created and no ad request is sent.
    if (!RemoteConfig.adsEnabled()) return   // kill switch off → collapse

    AndroidView(
        modifier = modifier.fillMaxWidth(),
        factory = { context ->
            // Compute ad width from available screen width; clamp to minimum fixed size if needed.
            val displayMetrics = context.resources.displayMetrics
            val adWidthDp = (displayMetrics.widthPixels / displayMetrics.density).toInt()
                .coerceAtLeast(320)  // minimum safe ad width

            AdView(context).apply {
                // Use adaptive anchored size on wider displays; fall back to BANNER (320x50) if narrow
                adSize = if (adWidthDp >= 350) {
                    // 1080 px at density 2.625 is 411 dp, so the adaptive size applies; under 350
                    // dp gets BANNER.
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        context,
                        adWidthDp
                    )
                } else {
                    AdSize.BANNER  // fixed 320x50 for narrow displays
                }
                adUnitId = "ca-app-pub-0000000000000000/0000000000"
                // The factory runs only when the view is created, so recomposition doesn't reload
                // the ad.
                loadAd(AdRequest.Builder().build())
            }
        },
        // The view is destroyed when the banner leaves composition.
        onRelease = { it.destroy() }
    )
}
