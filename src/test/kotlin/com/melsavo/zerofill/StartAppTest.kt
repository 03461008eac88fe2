/*
 * Starts MainActivity under Robolectric with native graphics and follows it from the splash to
 * Home. First it checks that the stub SDK calls were already made against the test application.
 */
package com.melsavo.zerofill

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 1, and the README's start command: the app starts, shows its splash, then Home. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    @Test
    fun startsThroughTheSplashToHome() {
        val driver = AppDriver()
        driver.grantStorage()
        assertTrue(FacebookSdk.isInitialized)
        assertEquals(driver.app, AppEventsLogger.activatedApp)

        // setup() takes the activity through create, start and resume; one idle then shows the
        // splash but not yet Home.
        driver.controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        driver.idle()
        assertTrue(driver.has("Secure Data Eraser"))
        assertFalse(driver.has("OPEN FILE EXPLORER"))

        // The splash gives way to Home only after a delay, hence the longer limit of 10_000.
        driver.waitFor("OPEN FILE EXPLORER", 10_000)
        assertFalse(driver.has("Secure Data Eraser"))
        driver.waitFor("Internal Storage")
        println("screenshot -> ${driver.screenshot("start")}")
    }
}
