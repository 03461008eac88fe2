// Stand-in for the Facebook SDK's app events logger, which no registry reached here serves: it
// only records the call.
package com.facebook.appevents

import android.app.Application

object AppEventsLogger {
    var activatedApp: Application? = null
        private set

    @JvmStatic
    fun activateApp(application: Application) {
        activatedApp = application
    }
}
