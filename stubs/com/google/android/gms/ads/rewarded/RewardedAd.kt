// Stand-in for Google Mobile Ads' rewarded ads, which no registry reached here serves: every load
// answers "no fill".
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError

class RewardItem(val amount: Int, val type: String)

abstract class RewardedAd : FullScreenAd() {
    abstract fun show(activity: Activity, onUserEarnedReward: (RewardItem) -> Unit)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            callback.onAdFailedToLoad(LoadAdError.noFill())
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
