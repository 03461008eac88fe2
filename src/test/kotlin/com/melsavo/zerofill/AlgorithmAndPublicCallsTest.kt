/*
 * Robolectric tests that drive the app through AppDriver and check what shows on screen, what is
 * stored and what happens on disk. Covered are the standard algorithm list, shredding with a
 * chosen id, the gallery-cache wipe, Remote Config defaults and analytics logging. Each test gets
 * a new driver with storage already granted, and close runs after every test. Tests that change
 * DataStore preferences or Remote Config defaults put them back, either in finally blocks or by
 * ending their loop on the default value, because those stores outlive a single test.
 */
package com.melsavo.zerofill

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.remoteConfig
import com.melsavo.zerofill.firebase.RemoteConfig
import com.melsavo.zerofill.firebase.analytics.Analytics
import com.melsavo.zerofill.service.ShredService
import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.shred.ShredPreferences
import com.melsavo.zerofill.shred.ShredderEngine
import com.melsavo.zerofill.ui.ShredViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.Collections
import kotlin.random.Random

/** The algorithm list and its id lookups, and job 20: the public calls with no screen of their own. */
@RunWith(RobolectricTestRunner::class)
class AlgorithmAndPublicCallsTest {

    /**
     * Storage is granted when the driver is built, before any test body starts the app.
     */
    private val driver = AppDriver().apply { grantStorage() }

    @After
    fun close() = driver.close()

    /**
     * Asking the provider with the activity returns the activity-scoped instance, the same
     * ShredViewModel the running screens use.
     */
    private fun viewModel() = ViewModelProvider(driver.activity)[ShredViewModel::class.java]

    /** standardAlgorithms in a fresh load of ShredAlgorithm where the object [first] is used before the list. */
    private fun standardAlgorithmsAfterUsing(first: String): List<*> {
        val own = ShredAlgorithm::class.java.classLoader!!
        // Strips a resource URL down to the root of its class path entry. For example,
        // "jar:file:/libs/k.jar!/kotlin/Unit.class" loses the resource name, then "jar:", then
        // "!/", leaving "file:/libs/k.jar". A directory URL just loses the resource suffix.
        fun root(res: String) = URL(own.getResource(res)!!.toString().removeSuffix(res).removePrefix("jar:").removeSuffix("!/"))
        // The platform loader as parent means ShredAlgorithm and the Kotlin runtime are loaded
        // afresh from these two roots, with none of their static initialisation already run.
        val loader = URLClassLoader(arrayOf(root("com/melsavo/zerofill/shred/ShredAlgorithm.class"), root("kotlin/Unit.class")), ClassLoader.getPlatformClassLoader())
        // Passing true initialises the named nested object first, before anything touches the
        // companion's list.
        Class.forName("com.melsavo.zerofill.shred.ShredAlgorithm\$$first", true, loader)
        val companion = loader.loadClass("com.melsavo.zerofill.shred.ShredAlgorithm").getField("Companion").get(null)
        // The Kotlin property standardAlgorithms is read through its JVM getter,
        // getStandardAlgorithms, on the companion instance.
        return companion.javaClass.getMethod("getStandardAlgorithms").invoke(companion) as List<*>
    }

    @Test
    fun everyStandardAlgorithmResolvesByItsIdInTheEstimateAndInSettings() {
        val algos = ShredAlgorithm.standardAlgorithms
        // The list's size equals the number of distinct ids only when no id repeats.
        assertEquals(algos.size, algos.map { it.id }.toSet().size)
        driver.start()
        val vm = viewModel()
        driver.waitFor("Internal Storage")
        // The settle times give each screen change time to finish before the next tap or wait.
        driver.tap("Menu", settleMs = 1_000)
        driver.tap("Settings", settleMs = 1_000)
        driver.waitFor("SHREDDING CONFIGURATION")
        // The sizes are 64, 16 and 48 GiB, since n shl 30 equals n × 2^30 bytes.
        val volume = ShredViewModel.StorageVolume("Internal Storage", driver.storage.path, 64L shl 30, 16L shl 30, 48L shl 30, false)
        try {
            for (algo in algos) {
                assertTrue(algo.id.isNotEmpty() && algo.title.isNotEmpty() && algo.subtitle.isNotEmpty())
                runBlocking { ShredPreferences.setLastAlgorithmId(driver.app, algo.id) }
                // Settings shows the looked-up algorithm's title as the Algorithm subtitle.
                driver.waitFor(algo.title)
                // The estimate is filled in asynchronously after the request, so the test polls
                // for it below instead of reading it at once.
                vm.requestSecureErase("Internal Storage Free Space", volume) {}
                driver.waitUntil(what = "the estimate for ${algo.id}") {
                    // An estimate ending in the algorithm's title in brackets shows that the
                    // stored id resolved to that very algorithm.
                    vm.secureEraseEstimation.value?.endsWith("(${algo.title})") == true
                }
                // The estimate itself is the failure message, so a mismatch prints the full text
                // that was produced.
                assertTrue(vm.secureEraseEstimation.value!!, vm.secureEraseEstimation.value!!.startsWith("Includes ${algo.passPattern.size} passes"))
                // Clears the request before the next id is stored and the next estimate is
                // awaited.
                vm.dismissSecureErase()
            }
        } finally {
            // The DataStore outlives the test, so the default choice is put back.
            runBlocking { ShredPreferences.setLastAlgorithmId(driver.app, "zero_filler") }
        }
        // Settings and the estimate may use one object (Gutmann for a stored "gutmann") before anything reads the list.
        val list = standardAlgorithmsAfterUsing("Gutmann")
        // A null entry would mean the list was built while one of its objects was still being
        // initialised.
        assertTrue("standardAlgorithms built after ShredAlgorithm.Gutmann was used: ${list.map { it?.javaClass?.simpleName }}", null !in list)
    }

    @Test
    fun aFileShreddedWithAChosenIdRunsThatAlgorithmsPasses() {
        driver.start()
        val vm = viewModel()
        // single throws unless exactly one standard algorithm has the id, so a renamed id fails
        // here.
        for (id in listOf("navso_p5239_26_mfm", "gutmann")) {
            val algo = ShredAlgorithm.standardAlgorithms.single { it.id == id }
            // 64 KiB of random bytes means the file is not all zeros before the passes run.
            val file = File(driver.storage, "Documents/${algo.id}.bin").apply { parentFile!!.mkdirs(); writeBytes(Random.nextBytes(64 * 1024)) }
            // Synchronized, because the collector adds entries from whatever thread emits the job
            // states.
            val seen = Collections.synchronizedList(mutableListOf<ShredderEngine.ShredProgress>())
            // Unconfined runs the collector inside each update, so no state is skipped.
            val recorder = CoroutineScope(Dispatchers.Unconfined).launch {
                // Only jobs that report a progress are recorded. Each emission can add several
                // entries when more than one job is active.
                ShredService.activeJobStates.collect { jobs -> jobs.mapNotNullTo(seen) { it.progress } }
            }
            vm.startShredding(listOf(Uri.fromFile(file)), algo.id)
            // The service that the view model started is run through the driver, and the test then
            // blocks until every job has finished.
            driver.runStartedService()
            driver.waitForJobsToEnd()
            recorder.cancel()
            // n is the pattern length. Every recorded progress must report n total passes.
            val n = algo.passPattern.size
            assertEquals(setOf(n), seen.map { it.totalPasses }.toSet())
            // distinct keeps first-seen order, so this checks that passes 1 to n were reported in
            // ascending order with none missing.
            assertEquals((1..n).toList(), seen.map { it.currentPass }.distinct())
            // After the final pass the file must be gone from disk.
            assertFalse(file.exists())
        }
    }

    @Test
    fun wipeGalleryCacheOverwritesThenRemovesCacheFilesOrOnlyRemovesThemWithSecureEraseOff() {
        // 3000 bytes of 0x11, so any overwrite shows up as changed bytes.
        val original = ByteArray(3000) { 0x11 }
        // Ends with secure erase on, the default, since the DataStore outlives the test.
        for (secure in listOf(false, true)) {
            // The secure-erase switch is set before each round, first off and then on.
            runBlocking { ShredPreferences.setSecureEraseMode(driver.app, secure) }
            // Two thumbnail folders, one nested, and a gallery app's cache folder.
            val caches = listOf("DCIM/.thumbnails/a.jpg", "Pictures/.thumbnails/sub/b.jpg", "Android/data/com.android.gallery3d/cache/c.bin")
                .map { File(driver.storage, it).apply { parentFile!!.mkdirs(); writeBytes(original) } }
            // A photo outside the thumbnail folders, which must survive unchanged.
            val photo = File(driver.storage, "DCIM/photo.jpg").apply { writeBytes(original) }
            // Deleted first, so the hard link can be made again on the second round.
            val link = File(driver.storage, "link.bin").apply { delete() }
            // A hard link shares its data with the third cache file. Deleting the cache file then
            // leaves the link readable, and it shows whether the shared bytes were overwritten
            // before removal.
            Files.createLink(link.toPath(), caches[2].toPath())

            // wipeGalleryCache must report success with VSITR as the algorithm.
            assertTrue(runBlocking { ShredderEngine.wipeGalleryCache(driver.app, ShredAlgorithm.GermanVsitr) {} })

            // All three cache files must be removed in both modes.
            assertTrue(caches.none { it.exists() })
            assertArrayEquals(original, photo.readBytes())
            // VSITR's last pass writes 'A' (0x41) over the whole file.
            assertArrayEquals(if (secure) ByteArray(3000) { 0x41 } else original, link.readBytes())
        }
    }

    @Test
    fun remoteConfigGivesItsDefaultsAfterTheFailedFetchAndClampsTheVersionCode() {
        // Lets ZeroFillApp's own background initAndFetch finish first, so it cannot reset the defaults below.
        val end = System.currentTimeMillis() + 5_000
        // Polls for up to 5 seconds until the fetch interval reads 3600 seconds, taken as the sign
        // that the app's own initAndFetch has run.
        while (Firebase.remoteConfig.settings.minimumFetchIntervalInSeconds != 3_600L && System.currentTimeMillis() < end) Thread.sleep(10)
        // These defaults contradict the expected results, so the assertions below show that
        // initAndFetch replaced them.
        Firebase.remoteConfig.setDefaultsAsync(mapOf("ads_enabled" to false, "latest_version_name" to "9.9", "available_version_code" to 99L))
        runBlocking { RemoteConfig.initAndFetch() }
        assertTrue(RemoteConfig.adsEnabled())
        assertEquals("", RemoteConfig.latestVersionName())
        // After the fetch fails, ads read as enabled, the version name as empty and the version
        // code as 0.
        assertEquals(0, RemoteConfig.availableVersionCode())
        try {
            // Int.MAX_VALUE + 5 overflows an Int, so the read value must be clamped to
            // Int.MAX_VALUE.
            Firebase.remoteConfig.setDefaultsAsync(mapOf("available_version_code" to Int.MAX_VALUE + 5L))
            assertEquals(Int.MAX_VALUE, RemoteConfig.availableVersionCode())
            // A negative code is raised to 0.
            Firebase.remoteConfig.setDefaultsAsync(mapOf("available_version_code" to -5L))
            assertEquals(0, RemoteConfig.availableVersionCode())
        } finally {
            // Running init again restores the app's own defaults for later tests.
            runBlocking { RemoteConfig.initAndFetch() }
        }
    }

    @Test
    fun analyticsLogEventReachesFirebaseAnalytics() {
        val app = driver.app
        val params = Bundle().apply { putString("item", "x") }
        Analytics.logEvent(app, "shred_started", params)
        // events holds (name, bundle) pairs, and last is the most recently logged one.
        val last = FirebaseAnalytics.getInstance(app).events.last()
        assertEquals("shred_started", last.first)
        // assertSame requires the very Bundle instance that was passed in, not an equal copy.
        assertSame(params, last.second)
    }
}
