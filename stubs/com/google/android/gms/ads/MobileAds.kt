// Stand-in for Google Mobile Ads, which no registry reached here serves. No ad server is reached:
// every load answers "no fill", so callers go on without an ad.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, onInitializationComplete: () -> Unit) {
        onInitializationComplete()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain) {
    internal companion object {
        const val ERROR_CODE_NO_FILL = 3
        fun noFill() = LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")
    }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

/** Base of the full-screen ad types; never handed out, since every load answers no fill. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

/** A banner that stays empty: its load answers no fill, so it takes no room. */
class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
    var adUnitId: String = ""

    /** No fill: the banner stays empty. */
    fun loadAd(request: AdRequest) {}

    /** Nothing was loaded, so there is nothing to release. */
    fun destroy() {}
}
