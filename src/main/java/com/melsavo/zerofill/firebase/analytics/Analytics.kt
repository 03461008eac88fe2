/*
 * Sends Firebase Analytics events and writes each one to Logcat first. logScreenView packs the
 * screen name and class into the standard screen-view bundle and passes it through logEvent, so
 * screen views and other events take the same path.
 */
package com.melsavo.zerofill.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

object Analytics {
    private const val TAG = "ZeroFillAnalytics"

    fun logEvent(context: Context, eventName: String, params: Bundle? = null) {
        Log.d(TAG, "logEvent: $eventName, params=$params")
        // Looks up the analytics instance on every call instead of storing it, so this object
        // keeps no Context.
        FirebaseAnalytics.getInstance(context).logEvent(eventName, params)
    }

    fun logScreenView(context: Context, screenName: String, screenClass: String = "MainActivity") {
        Log.d(TAG, "logScreenView: $screenName ($screenClass)")
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass)
        }
        logEvent(context, FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }
}
