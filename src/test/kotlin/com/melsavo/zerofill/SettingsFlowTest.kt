/*
 * Drives the app's settings screens under Robolectric through AppDriver, reaching each screen by
 * the drawer. Each test checks both what the screen shows and what PinPreferences or
 * ShredPreferences stored. Every test starts the activity itself, so it can seed preferences or
 * shadow system services first. The helpers sit on top of the driver: tap waits for a laid-out
 * node, isOn reads a row's toggle from the semantics tree, and scrollTo swipes the nearest
 * scrollable list. The driver is closed after each test.
 */
package com.melsavo.zerofill

import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.melsavo.zerofill.security.PinPreferences
import com.melsavo.zerofill.shred.ShredPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 4, 5, 16 and 17: app lock, the settings screen and About, all reached through the drawer. */
@RunWith(RobolectricTestRunner::class)
class SettingsFlowTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own driver, with
     * storage already granted before the app starts.
     */
    private val driver = AppDriver().apply { grantStorage() }
    private val app = driver.app

    @After
    fun close() = driver.close()

    /**
     * Blocks the test thread until the suspending read returns; paired with first(), it yields the
     * value stored at that moment.
     */
    private fun <T> pref(read: suspend () -> T): T = runBlocking { read() }

    /**
     * A node matches when any of its text parts equals label exactly, or its content descriptions
     * contain it, so buttons labelled only by description match too.
     */
    private fun SemanticsNode.shows(label: String) =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true

    /** Taps [label] once it has a place on screen (a new window is sized a little after it shows). */
    private fun tap(label: String) {
        // Waiting for non-empty bounds, not mere presence, keeps the tap from landing on a node
        // that has no size yet.
        driver.waitUntil(what = "\"$label\" laid out") {
            driver.nodes().any { (n, _) -> n.shows(label) && !n.boundsInWindow.isEmpty }
        }
        driver.tap(label)
    }

    private fun openSettings() {
        tap("Menu")
        tap("Settings")
        // This section heading appears only once the settings screen itself is shown.
        driver.waitFor("SHREDDING CONFIGURATION")
    }

    /** The switch in the settings row titled [label]. */
    private fun switchOf(label: String) = driver.nodes().map { it.first }
        .first { it.shows(label) }
        .children.first { SemanticsProperties.ToggleableState in it.config }

    /**
     * switchOf takes the first node showing label, then that node's first child carrying a
     * ToggleableState. Both first() calls throw if nothing matches, so the row must be on screen.
     */
    private fun isOn(label: String) = switchOf(label).config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /** Swipes the list holding [label] (or the topmost list, until [label] appears) until [label] is in view. */
    private fun scrollTo(label: String) {
        // At most 40 swipes of 150 with a 300 ms idle after each, then the test fails.
        repeat(40) {
            val all = driver.nodes().map { it.first }
            val target = all.lastOrNull { it.shows(label) }
            // Before the label appears, the last scrollable node is swiped; once it appears, its
            // nearest scrollable ancestor is swiped instead. last throws if nothing on screen can
            // scroll.
            val list = if (target == null) all.last { SemanticsActions.ScrollBy in it.config }
            else generateSequence(target.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }
            // Stops when the label has no scrollable ancestor, or when its centre lies within the
            // list's vertical bounds. For example, with a list spanning 100 to 900 and a centre at
            // 950 it swipes again; at 500 it returns.
            if (list == null || target != null && target.boundsInWindow.center.y in list.boundsInWindow.top..list.boundsInWindow.bottom) return
            // A positive y offset moves the content forward, bringing lower rows up.
            list.config[SemanticsActions.ScrollBy].action?.invoke(0f, 150f)
            driver.idle(300)
        }
        // The on-screen texts are listed to show where scrolling stopped.
        fail("\"$label\" never scrolled into view: ${driver.texts()}")
    }

    @Test
    fun setsUpAppLockWithQuestionAnswerAndConfirmedPin() {
        driver.start()
        openSettings()
        scrollTo("Setup App Lock")
        tap("Setup App Lock")
        driver.waitFor("SECURITY QUESTION")
        // The open menu is a popup, which asks for a frame every frame; Robolectric's default
        // Choreographer runs such frames back to back forever, so frames follow the clock meanwhile.
        ShadowChoreographer.setPaused(true)
        tap("Question")
        tap("In what city were you born?")
        // Frames are resumed once the menu has closed, so typing and later waits run normally.
        ShadowChoreographer.setPaused(false)
        driver.type("Answer", "Paris")
        tap("NEXT")
        driver.waitFor("SET NEW PIN")
        driver.pin("1234")
        driver.waitFor("CONFIRM PIN")
        // A mismatched confirmation stores nothing, as the next assertion checks.
        driver.pin("5678")
        driver.waitFor("PINs do not match")
        assertNull(pref { PinPreferences.getPin(app).first() })

        // The confirm step takes another try: entering the first PIN again ends setup and stores
        // the question, answer and PIN.
        driver.pin("1234")
        driver.waitUntil(what = "the setup to close") { !driver.has("CONFIRM PIN") }
        driver.waitFor("Remove App Lock")
        assertEquals("1234", pref { PinPreferences.getPin(app).first() })
        assertEquals("In what city were you born?", pref { PinPreferences.getSecurityQuestion(app).first() })
        assertEquals("Paris", pref { PinPreferences.getSecurityAnswer(app) })
    }

    @Test
    fun removesAppLockOnlyWithTheRightPin() {
        // With a PIN stored before start, the app opens on PIN entry, which start waits for.
        runBlocking { PinPreferences.setPin(app, "1234") }
        driver.start("ENTER PIN")
        driver.pin("1234")
        driver.waitFor("OPEN FILE EXPLORER")
        openSettings()

        scrollTo("Remove App Lock")
        tap("Remove App Lock")
        driver.waitFor("ENTER PIN")
        driver.pin("9999")
        // A wrong PIN gives a toast, keeps the stored PIN and leaves the check open.
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        assertEquals("1234", pref { PinPreferences.getPin(app).first() })
        assertTrue(driver.has("ENTER PIN"))

        driver.pin("1234")
        driver.waitUntil(what = "the check to close") { !driver.has("ENTER PIN") }
        driver.waitFor("Setup App Lock")
        assertEquals("App lock removed", ShadowToast.getTextOfLatestToast())
        assertNull(pref { PinPreferences.getPin(app).first() })
    }

    @Test
    fun switchesTurnOffThroughTheirWarningsAndIncognitoHidesTheTask() {
        // A shadow app task lets the test read whether incognito mode hid the app from recents.
        val task = ShadowAppTask.newInstance()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
        driver.start()
        openSettings()
        val secureErase = { pref { ShredPreferences.getSecureEraseMode(app).first() } }

        // Turning secure erase off asks first. Cancel leaves both the switch and the stored value
        // on, which also shows the mode starts on; only Erase stores it off.
        driver.tick("Secure Erase Mode")
        driver.waitFor("Warning")
        tap("Cancel")
        assertFalse(driver.has("Warning"))
        assertTrue(isOn("Secure Erase Mode") && secureErase())
        driver.tick("Secure Erase Mode")
        driver.waitFor("Warning")
        tap("Erase")
        driver.waitUntil(what = "secure erase stored off") { !secureErase() }
        driver.waitUntil(what = "the switch to show secure erase off") { !isOn("Secure Erase Mode") }
        // The row follows the same rule as its switch: on at once.
        tap("Secure Erase Mode")
        assertFalse(driver.has("Warning"))
        driver.waitUntil(what = "secure erase on") { isOn("Secure Erase Mode") && secureErase() }

        val incognito = { pref { ShredPreferences.getIncognitoMode(app).first() } }
        scrollTo("Incognito Mode")
        // Turning incognito on shows no warning but hides the task. Turning it off through the row
        // needs "YES, NUKE IT" and shows the task again.
        driver.tick("Incognito Mode")
        assertFalse(driver.has("Incognito Mode Warning"))
        driver.waitUntil(what = "incognito on, task hidden") {
            isOn("Incognito Mode") && incognito() && shadowOf(task).isExcludedFromRecents
        }
        tap("Incognito Mode")
        driver.waitFor("Incognito Mode Warning")
        tap("YES, NUKE IT")
        driver.waitUntil(what = "incognito stored off, task shown") { !incognito() && !shadowOf(task).isExcludedFromRecents }
        driver.waitUntil(what = "the switch to show incognito off") { !isOn("Incognito Mode") }
    }

    @Test
    fun chosenAlgorithmIsStoredShownAndUsedByTheNextWipeEstimate() {
        driver.start()
        openSettings()
        tap("Algorithm")
        driver.waitFor("Security Standard")
        scrollTo("Gutmann (35 pass)")
        tap("Gutmann (35 pass)")
        tap("CONFIRM")
        driver.waitUntil(what = "the dialog to close") { !driver.has("Security Standard") }
        // The algorithm is stored by its id, while the row shows its display name.
        assertEquals("gutmann", pref { ShredPreferences.getLastAlgorithmId(app).first() })
        assertTrue(driver.has("Gutmann (35 pass)"))

        tap("Menu")
        tap("Home")
        driver.waitFor("WIPE FREE SPACE")
        tap("WIPE FREE SPACE")
        // The wipe estimate names both the pass count and the chosen algorithm in parentheses.
        driver.waitUntil(what = "the estimate") { driver.hasContaining("35 passes") }
        assertTrue(driver.texts().any { "35 passes" in it && "(Gutmann (35 pass))" in it })
    }

    @Test
    fun fillerPassesAreStoredAndKeptWithinOneTo35() {
        // Seeding the upper bound of 35 lets the test check that + stays at 35 and - drops to 34.
        runBlocking { ShredPreferences.setPassesCount(app, 35) }
        driver.start()
        openSettings()
        tap("Algorithm")
        scrollTo("Passes")
        driver.waitFor("35")
        tap("+")
        assertEquals(35, pref { ShredPreferences.getPassesCount(app).first() })
        tap("-")
        driver.waitFor("34")
        assertEquals(34, pref { ShredPreferences.getPassesCount(app).first() })
    }

    @Test
    fun clearCacheDeletesCachedFilesAndLegalLinksOpenTheBrowser() {
        driver.start()
        // The file is written after start, so only Clear Cache can remove it.
        val cached = File(app.cacheDir, "leftover.tmp").apply { writeText("x") }
        openSettings()
        tap("Clear Cache")
        driver.waitUntil(what = "the cache to clear") { !cached.exists() }
        driver.waitUntil(what = "the toast") { ShadowToast.getTextOfLatestToast() == "Cache cleared successfully" }

        // The shadow keeps started intents in order, and nextStartedActivity takes them one at a
        // time.
        val started = shadowOf(driver.activity)
        scrollTo("Terms of Service")
        tap("Privacy Policy")
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Uri.parse("https://vendor.example/apps/zerofill/#privacy"), it.data)
        }
        tap("Terms of Service")
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Uri.parse("https://vendor.example/apps/zerofill/"), it.data)
        }
    }

    @Test
    fun aboutOpensFromSettingsAndGoesBackToSettings() {
        driver.start()
        openSettings()
        scrollTo("About")
        tap("About")
        driver.waitFor("Version 1.0")
        // The drawer's header also reads "ZeroFill"; the about screen adds its own.
        assertEquals(2, driver.texts().count { it == "ZeroFill" })
        assertFalse(driver.has("SHREDDING CONFIGURATION"))

        // Back returns to settings, not Home.
        tap("Back")
        driver.waitFor("SHREDDING CONFIGURATION")
        assertFalse(driver.has("Version 1.0"))
    }
}
