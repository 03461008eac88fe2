/*
 * Exercises MainActivity through AppDriver, one user flow per test, each starting the app fresh
 * with storage access granted unless the test denies it. Wipe tests tap through the confirm
 * dialog; runStartedService then hands the started intent to a ShredService controller, and
 * waitForJobsToEnd waits for its jobs and its stop. Free-space wipes would write until the
 * simulated disk fills, so a daemon thread watches for the service's temp files and re-registers
 * StatFs with almost no free space. Results are read from the screen, the job-state flow,
 * notifications, toasts, started intents and analytics events.
 */
package com.melsavo.zerofill

import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.ads.AdView
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.remoteConfig
import com.melsavo.zerofill.ads.AdsManager
import com.melsavo.zerofill.security.PinPreferences
import com.melsavo.zerofill.service.ShredService
import com.melsavo.zerofill.shred.ShredPreferences
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** The main screen's jobs, each from the app's start: lock, home, permission, drawer, wipes, progress, battery, ads. */
@RunWith(RobolectricTestRunner::class)
class MainFlowTest {

    private val driver = AppDriver().apply { grantStorage() }

    @After
    fun close() = driver.close()

    @Test
    fun rightPinUnlocksAndWrongPinKeepsItLocked() {
        // The PIN is stored before start, so the app opens on the lock screen.
        runBlocking { PinPreferences.setPin(driver.app, "1234") }
        driver.start("ENTER PIN")
        driver.pin("9999")
        // A wrong PIN keeps the lock screen and reports through a toast rather than on-screen
        // text.
        driver.waitUntil(what = "the wrong-PIN toast") { ShadowToast.getTextOfLatestToast() == "Incorrect PIN" }
        assertTrue(driver.has("ENTER PIN"))
        assertFalse(driver.has("OPEN FILE EXPLORER"))
        driver.pin("1234")
        driver.waitFor("OPEN FILE EXPLORER")
    }

    @Test
    fun forgotPinAnswerClearsThePin() {
        runBlocking {
            PinPreferences.setPin(driver.app, "1234")
            PinPreferences.setSecurityQuestion(driver.app, "In what city were you born?", "Paris")
        }
        driver.start("ENTER PIN")
        driver.tap("FORGOT")
        driver.waitFor("In what city were you born?")
        driver.type("Answer", "London")
        driver.tap("VERIFY")
        driver.waitFor("Incorrect answer")
        // An answer with changed case and surrounding spaces is accepted, so both are ignored; the
        // right answer unlocks and removes the stored PIN.
        driver.type("Answer", "  pARIS ")
        driver.tap("VERIFY")
        driver.waitFor("OPEN FILE EXPLORER")
        assertNull(runBlocking { PinPreferences.getPin(driver.app).first() })
    }

    @Test
    fun homeListsVolumesAndRefreshesWithFeedback() {
        driver.start()
        driver.waitFor("Internal Storage")
        // 4,194,304 free blocks of 4,096 bytes are 17,179,869,184 bytes, shown as 17.18 GB.
        assertTrue(driver.hasContaining("Free: 17.18 GB"))
        driver.tap("Refresh")
        driver.waitFor("Storage devices refreshed.")
        // Revoking access and refreshing again replaces the volume list with the permission
        // message.
        driver.denyStorage()
        driver.tap("Refresh")
        driver.waitFor("Storage permission required.")
        assertFalse(driver.has("Internal Storage"))
    }

    @Test
    fun storageActionWithoutAccessAsksThenRunsOnReturn() {
        driver.denyStorage()
        driver.start()
        driver.waitFor("Storage permission required")
        driver.tap("OPEN FILE EXPLORER")
        driver.waitFor("Storage Access Required")
        // DONE in the access dialog opens the all-files access setting for this package instead of
        // the explorer.
        driver.tap("DONE")
        val setting = shadowOf(driver.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, setting.action)
        assertEquals("package:com.melsavo.zerofill", setting.dataString)
        assertFalse(driver.has("SHRED (0)"))

        driver.grantStorage()
        // Granting access and then pausing and resuming, as returning from Settings would, runs
        // the explorer action asked for earlier.
        driver.controller.pause().resume()
        driver.waitFor("SHRED (0)")
        driver.waitFor("Internal Storage")
    }

    @Test
    fun drawerSwitchesDestinationsAndLogsOneScreenViewEach() {
        val events = FirebaseAnalytics.getInstance(driver.app).events
        // Events are counted before start, so only this test's events are compared.
        val before = events.size
        driver.start()
        driver.waitFor("Internal Storage")
        driver.tap("Menu", settleMs = 1_000)
        driver.tap("Settings", settleMs = 1_000)
        driver.waitFor("SHREDDING CONFIGURATION")
        // The drawer has closed: a tap reaches the Settings screen beneath it.
        driver.tap("Secure Erase Mode")
        driver.waitFor("Warning")
        driver.tap("Cancel")

        driver.tap("Menu", settleMs = 1_000)
        driver.tap("Internal Storage", settleMs = 1_000)
        driver.waitFor(driver.storage.path)
        driver.waitFor("SHRED (0)")

        // Exactly one screen-view event per destination, in visiting order; the drawer and the
        // Warning dialog add none.
        val screens = events.drop(before)
            .filter { it.first == FirebaseAnalytics.Event.SCREEN_VIEW }
            .map { it.second!!.getString(FirebaseAnalytics.Param.SCREEN_NAME) }
        assertEquals(listOf("Home Screen", "Settings Screen", "File Explorer"), screens)
    }

    /** Stands in for the disk filling up: once a temp file appears, free space drops under the 10 MB floor. */
    private fun fillUpAfterFirstTempFile(capBytes: Long = 0): () -> Boolean {
        // Stays true once any temp file appeared, even after the service deletes them.
        var seen = false
        val watcher = Thread {
            while (true) {
                val temps = driver.storage.walkTopDown().filter { it.name.startsWith("zerofill_temp_") }.toList()
                if (temps.isNotEmpty()) seen = true
                // With capBytes of 0, space drops at the first temp file; otherwise the service
                // writes at least capBytes first.
                if (seen && temps.sumOf { it.length() } >= capBytes) {
                    // 1,000 free blocks of 4,096 bytes are 4,096,000 bytes, under the 10 MB floor.
                    ShadowStatFs.registerStats(driver.storage, 16_777_216, 1_000, 1_000)
                    return@Thread
                }
                Thread.sleep(5)
            }
        }.apply { isDaemon = true; start() }
        // The returned check waits up to 30 seconds for the watcher and reports whether a temp
        // file appeared.
        return { watcher.join(30_000); seen }
    }

    private fun tempFilesLeft() = driver.storage.walkTopDown().count { it.name.startsWith("zerofill_temp_") }

    private fun notificationTitles() = shadowOf(driver.app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") }

    /** Runs a free-space wipe from Home and returns the pass counts that its progress reported. */
    private fun wipeFreeSpaceReportingPasses(estimate: String, algorithm: String): Set<Int> {
        // A previous run leaves StatFs nearly full, so free space is restored before each wipe.
        ShadowStatFs.registerStats(driver.storage, 16_777_216, 4_194_304, 4_194_304)
        driver.tap("WIPE FREE SPACE")
        driver.waitFor("Target: Internal Storage Free Space")
        driver.waitUntil(what = "the estimate") { driver.hasContaining(estimate) && driver.hasContaining(algorithm) }
        // Progress is first reported after 50 MB of a pass.
        val sawTempFile = fillUpAfterFirstTempFile(capBytes = 50L * 1024 * 1024)
        val passes = ConcurrentHashMap.newKeySet<Int>()
        // Unconfined starts collecting at once on the calling thread, so no state emitted after
        // CONFIRM is missed; the set is concurrent because later emissions may resume on other
        // threads.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch {
            ShredService.activeJobStates.collect { states -> states.mapNotNullTo(passes) { it.progress?.totalPasses } }
        }
        driver.tap("CONFIRM")
        val intent = driver.runStartedService()
        assertEquals(ShredService.ACTION_START_WIPE_FREE_SPACE, intent.action)
        assertEquals(driver.storage.path, intent.getStringExtra(ShredService.EXTRA_FILE_PATH))
        // The collector is cancelled after the jobs end; by then temp files must have appeared and
        // none may remain.
        driver.waitForJobsToEnd()
        collector.cancel()
        assertTrue(sawTempFile())
        assertEquals(0, tempFilesLeft())
        driver.waitFor("SHREDDING COMPLETE")
        driver.tap("DONE")
        return passes
    }

    @Test
    fun wipeFreeSpaceRunsTheChosenFillerThenRemovesTempFilesAndNotifies() {
        driver.start()
        driver.waitFor("Internal Storage")
        assertEquals(setOf(1), wipeFreeSpaceReportingPasses("Includes 1 passes", "(Zero Filler)"))
        assertTrue("Shredding Completed" in notificationTitles())
        assertFalse(driver.has("SHREDDING COMPLETE"))

        // The stored algorithm and pass count drive both the dialog's estimate and the totals the
        // service reports: 4 passes of the random filler.
        runBlocking {
            ShredPreferences.setLastAlgorithmId(driver.app, "random_filler")
            ShredPreferences.setPassesCount(driver.app, 4)
        }
        assertEquals(setOf(4), wipeFreeSpaceReportingPasses("Includes 4 passes", "(Random Filler)"))
    }

    @Test
    fun wipeFullStorageDeletesEveryFileButTheAppsOwn() {
        val photo = File(driver.storage, "DCIM/a.jpg").apply { parentFile!!.mkdirs(); writeText("photo") }
        val doc = File(driver.storage, "Documents/b.txt").apply { parentFile!!.mkdirs(); writeText("doc") }
        // This file sits in the app's own external files directory under the wiped storage and
        // must survive unchanged.
        val own = File(driver.app.getExternalFilesDir(null), "own.txt").apply { parentFile!!.mkdirs(); writeText("mine") }
        driver.start()
        driver.waitFor("Internal Storage")
        driver.tap("WIPE FULL STORAGE")
        driver.waitFor("Target: Internal Storage Full Storage")
        driver.tap("CONFIRM")
        assertEquals(ShredService.ACTION_START_WIPE_FULL_STORAGE, driver.runStartedService().action)
        driver.waitForJobsToEnd()
        assertFalse(photo.exists())
        assertFalse(doc.exists())
        assertEquals("mine", own.readText())
        driver.waitFor("SHREDDING COMPLETE")
    }

    @Test
    fun progressOverlayShowsTheJobAndCancelStopsIt() {
        // Choosing the algorithm by id before start makes the free-space wipe use it.
        runBlocking { ShredPreferences.setLastAlgorithmId(driver.app, "nist_800_88_rev1") }
        driver.start()
        driver.waitFor("Internal Storage")
        driver.tap("WIPE FREE SPACE")
        driver.waitFor("Target: Internal Storage Free Space")
        // Random bytes are written slowly enough to watch; the cap only bounds the disk used.
        val sawTempFile = fillUpAfterFirstTempFile(capBytes = 768L * 1024 * 1024)
        driver.tap("CONFIRM")
        driver.runStartedService()
        driver.waitFor("Wiping Free Space")
        assertTrue(driver.hasContaining("Elapsed: "))
        // While the job runs, the service is in the foreground with an in-progress notification.
        val ongoing = shadowOf(driver.service!!.get()).lastForegroundNotification
        assertEquals("Shredding in Progress", ongoing.extras.getString("android.title"))
        driver.tap("CANCEL")
        // CANCEL starts the service again with the stop action, which runStartedService delivers
        // to the running controller as a second command.
        assertEquals(ShredService.ACTION_STOP_SERVICE, driver.runStartedService().action)
        driver.waitForJobsToEnd()
        driver.waitFor("SHREDDING CANCELLED")
        assertTrue(sawTempFile())
        // Temp files may go only after the jobs end, so this waits instead of checking once.
        driver.waitUntil(what = "the temp files to go") { tempFilesLeft() == 0 }
        assertTrue("Shredding Cancelled" in notificationTitles())
        assertFalse(driver.has("Wiping Free Space"))
    }

    @Test
    fun lowBatteryWarnsFirstUnlessCharging() {
        // At 20 percent, confirming shows the low-battery warning before any service starts.
        driver.setBattery(20)
        driver.start()
        driver.waitFor("Internal Storage")
        driver.tap("WIPE FULL STORAGE")
        driver.tap("CONFIRM")
        driver.waitFor("Low Battery")
        driver.tap("CANCEL")
        assertFalse(driver.has("Low Battery"))
        // nextStartedService consumes the intent, so null means cancelling started nothing.
        assertNull(shadowOf(driver.app).nextStartedService)

        driver.tap("WIPE FULL STORAGE")
        driver.tap("CONFIRM")
        driver.tap("CONTINUE")
        // peek leaves the intent, and the next line consumes it, so the third wipe cannot be
        // satisfied by this one.
        driver.waitUntil(what = "the wipe to start") { shadowOf(driver.app).peekNextStartedService() != null }
        assertEquals(ShredService.ACTION_START_WIPE_FULL_STORAGE, shadowOf(driver.app).nextStartedService.action)

        // A sticky battery broadcast reporting AC power marks the device as charging, so 20
        // percent no longer warns.
        driver.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        driver.tap("WIPE FULL STORAGE")
        driver.tap("CONFIRM")
        driver.waitUntil(what = "the wipe to start") { shadowOf(driver.app).peekNextStartedService() != null }
        assertFalse(driver.has("Low Battery"))
    }

    /**
     * Counts AdView instances anywhere below v, recursing through each ViewGroup.
     */
    private fun adViews(v: View): Int = (if (v is AdView) 1 else 0) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { adViews(g.getChildAt(it)) } } ?: 0)

    @Test
    fun adsShowThroughTheStandInAndNoneIsRequestedWhenDisabled() {
        // ads_enabled must read true from the loaded defaults before the first start.
        driver.waitUntil(what = "the Remote Config defaults") { Firebase.remoteConfig.getBoolean("ads_enabled") }
        driver.start()
        assertEquals(1, adViews(driver.activity.window.decorView))
        // The first activity is torn down so its AdView is not counted in the second tree.
        driver.controller.pause().stop().destroy()

        Firebase.remoteConfig.setDefaultsAsync(mapOf("ads_enabled" to false))
        driver.start()
        assertEquals(0, adViews(driver.activity.window.decorView))
        val looper = shadowOf(Looper.getMainLooper())
        // Draining the looper first makes isIdle reflect only what the two show calls post.
        driver.idle()
        var dismissed = false
        var rewarded: Boolean? = null
        AdsManager.showInterstitial(driver.activity) { dismissed = true }
        AdsManager.showRewarded(driver.activity) { rewarded = it }
        // With ads off, both callbacks run at once: the interstitial reports dismissal and the
        // rewarded one reports true.
        assertTrue(dismissed)
        assertEquals(true, rewarded)
        assertTrue("an ad load was queued", looper.isIdle)
    }
}
