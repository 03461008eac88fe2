/*
 * Keeps at most one preloaded interstitial and one preloaded rewarded ad from Google Mobile Ads in
 * process-wide fields, and checks RemoteConfig.adsEnabled before each load or show. initialize
 * starts the SDK and preloads both formats. Each load posts to the main looper and, on failure,
 * schedules up to three delayed retries counted per format. The show methods hand the cached ad to
 * the activity, clear it, and reload after dismissal. They report back through the caller's
 * callback even when no ad can be shown.
 */
package com.melsavo.zerofill.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.melsavo.zerofill.firebase.RemoteConfig
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AdsManager {
    
    private const val INTERSTITIAL_AD_UNIT_ID_REAL = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    private const val REWARDED_AD_UNIT_ID_REAL = "YOUR_REWARDED_AD_UNIT_ID"
    
    private fun getInterstitialAdUnitId(): String {
        return INTERSTITIAL_AD_UNIT_ID_REAL
    }
    
    private fun getRewardedAdUnitId(): String {
        return REWARDED_AD_UNIT_ID_REAL
    }
    
    /**
     * Set by the load callbacks and cleared when an ad is dismissed or fails to show; null means
     * nothing is ready.
     */
    var mInterstitialAd: InterstitialAd? = null
    var mRewardedAd: RewardedAd? = null
    
    private const val MAX_RETRY_ATTEMPTS = 3
    /**
     * Each counter holds the consecutive failures since the last fresh load or success; a call
     * with isRetry false resets it to zero.
     */
    private var interstitialRetryAttempt = 0
    private var rewardedRetryAttempt = 0
    
    /**
     * 광고 SDK 초기화
     */
    fun initialize(context: Context) {
        val appContext = context.applicationContext
        
        // The preloads run from MobileAds' completion listener, so they start only after SDK setup
        // finishes.
        CoroutineScope(Dispatchers.Main).launch {
            if (RemoteConfig.adsEnabled()) {
                MobileAds.initialize(appContext) {
                    // 광고 사전 로드
                    loadInterstitial(appContext)
                    loadRewarded(appContext)
                }
            }
        }
    }
    
    /**
     * 전면광고 로드 (재시도 로직 포함)
     */
    fun loadInterstitial(context: Context, isRetry: Boolean = false) {
        if (!RemoteConfig.adsEnabled()) return
        
        // 재시도가 아닌 경우 카운트 리셋
        if (!isRetry) {
            // A fresh request, such as the reload after a dismissal, starts a new three-retry
            // budget even if an earlier retry is still scheduled.
            interstitialRetryAttempt = 0
        }
        
        // Main Thread에서 실행
        Handler(Looper.getMainLooper()).post {
            try {
                val adRequest = AdRequest.Builder().build()
                InterstitialAd.load(
                    context,
                    getInterstitialAdUnitId(),
                    adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            mInterstitialAd = null
                            
                            // 재시도 로직
                            interstitialRetryAttempt++
                            if (interstitialRetryAttempt <= MAX_RETRY_ATTEMPTS) {
                                // The backoff grows linearly: failures 1, 2 and 3 wait 1000, 2000
                                // and 3000 ms. A fourth failure pushes the counter to 4 and stops
                                // retries until a fresh load call.
                                val delayMillis = (interstitialRetryAttempt * 1000L).coerceAtMost(5000L)
                                Handler(Looper.getMainLooper()).postDelayed({
                                    loadInterstitial(context, isRetry = true)
                                }, delayMillis)
                            }
                        }
                        
                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            mInterstitialAd = interstitialAd
                            // 성공 시 재시도 카운트 리셋
                            interstitialRetryAttempt = 0
                        }
                    }
                )
            } catch (e: Exception) {
                // 광고 로드 실패 (크래시 방지)
            }
        }
    }
    
    /**
     * 전면광고 표시
     */
    fun showInterstitial(
        activity: Activity,
        onAdDismissed: () -> Unit
    ) {
        try {
            if (!RemoteConfig.adsEnabled()) {
                onAdDismissed()
                return
            }
            
            // A finishing or destroyed activity is not used to show an ad; the caller proceeds at
            // once.
            if (activity.isFinishing || activity.isDestroyed) {
                onAdDismissed()
                return
            }
            
            if (mInterstitialAd != null) {
                // The callback is attached before show, so both dismissal and a show failure reach
                // onAdDismissed. Both paths clear the cached ad so the same ad is not shown twice.
                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        mInterstitialAd = null
                        loadInterstitial(activity.applicationContext)
                        onAdDismissed()
                    }
                    
                    // Unlike dismissal, this path starts no reload; the next showInterstitial call
                    // that finds no cached ad starts one.
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        mInterstitialAd = null
                        onAdDismissed()
                    }
                }
                mInterstitialAd?.show(activity)
            } else {
                // 광고가 없으면 즉시 콜백 실행
                loadInterstitial(activity.applicationContext)
                // The caller continues immediately and does not wait for the load just started;
                // that ad is meant for a later call.
                onAdDismissed()
            }
        } catch (e: Exception) {
            // 예외 발생 시 무조건 콜백 실행 (크래시 방지)
            onAdDismissed()
        }
    }
    
    /**
     * 보상형 광고 로드 (재시도 로직 포함)
     */
    fun loadRewarded(context: Context, isRetry: Boolean = false) {
        if (!RemoteConfig.adsEnabled()) return
        
        // 재시도가 아닌 경우 카운트 리셋
        if (!isRetry) {
            rewardedRetryAttempt = 0
        }
        
        // Main Thread에서 실행
        Handler(Looper.getMainLooper()).post {
            try {
                val adRequest = AdRequest.Builder().build()
                RewardedAd.load(
                    context,
                    getRewardedAdUnitId(),
                    adRequest,
                    object : RewardedAdLoadCallback() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            mRewardedAd = null
                            
                            // 재시도 로직
                            rewardedRetryAttempt++
                            if (rewardedRetryAttempt <= MAX_RETRY_ATTEMPTS) {
                                // The same linear backoff as interstitials applies here: 1000,
                                // 2000 and 3000 ms for the first three failures, using the
                                // separate rewarded counter.
                                val delayMillis = (rewardedRetryAttempt * 1000L).coerceAtMost(5000L)
                                Handler(Looper.getMainLooper()).postDelayed({
                                    loadRewarded(context, isRetry = true)
                                }, delayMillis)
                            }
                        }
                        
                        override fun onAdLoaded(rewardedAd: RewardedAd) {
                            mRewardedAd = rewardedAd
                            // 성공 시 재시도 카운트 리셋
                            rewardedRetryAttempt = 0
                        }
                    }
                )
            } catch (e: Exception) {
                // 광고 로드 실패 (크래시 방지)
            }
        }
    }
    
    /**
     * 보상형 광고 표시
     */
    fun showRewarded(
        activity: Activity,
        onUserEarnedReward: (Boolean) -> Unit
    ) {
        try {
            // When ads are off, the activity is closing, no ad is cached or an exception occurs,
            // the reward is granted as true, so the feature behind the ad stays usable.
            if (!RemoteConfig.adsEnabled()) {
                onUserEarnedReward(true)
                return
            }
            
            if (activity.isFinishing || activity.isDestroyed) {
                onUserEarnedReward(true)
                return
            }
            
            if (mRewardedAd != null) {
                // This local flag is shared between the reward listener below, which sets it, and
                // the dismissal callback, which reads it.
                var rewardEarned = false
                
                mRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        mRewardedAd = null
                        loadRewarded(activity.applicationContext)
                        // Closing the ad before the reward listener fires reports false; this is
                        // the only call in the method that can pass false.
                        onUserEarnedReward(rewardEarned)
                    }
                    
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        mRewardedAd = null
                        // A show failure grants the reward, as a missing ad does, and leaves
                        // reloading to the next showRewarded call.
                        onUserEarnedReward(true)
                    }
                }
                
                mRewardedAd?.show(activity) { _: RewardItem ->
                    rewardEarned = true
                }
            } else {
                loadRewarded(activity.applicationContext)
                onUserEarnedReward(true)
            }
        } catch (e: Exception) {
            onUserEarnedReward(true)
        }
    }
}
