// Stand-in for the Facebook SDK, which no registry reached here serves: it only records the call.
package com.facebook

import android.content.Context

object FacebookSdk {
    var isInitialized = false
        private set

    @JvmStatic
    fun sdkInitialize(context: Context) {
        isInitialized = true
    }
}
