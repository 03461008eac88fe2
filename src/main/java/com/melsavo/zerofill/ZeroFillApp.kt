/*
 * Sets up app-wide services once per process: starts the Facebook SDK and logs activation, fetches
 * Remote Config on an IO coroutine, then initializes ads.
 */
package com.melsavo.zerofill

import android.app.Application
import com.melsavo.zerofill.ads.AdsManager
import com.melsavo.zerofill.firebase.RemoteConfig
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ZeroFillApp : Application() {
    
    override fun onCreate() {
        super.onCreate()
        
        // FB SDK 초기화
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this)
        
        // Firebase Remote Config 초기화 (백그라운드)
        CoroutineScope(Dispatchers.IO).launch {
            // The coroutine is not awaited, so AdsManager.initialize below can run before this
            // fetch finishes.
            RemoteConfig.initAndFetch(false)
        }
        
        // 광고 초기화
        AdsManager.initialize(this)
    }
}
