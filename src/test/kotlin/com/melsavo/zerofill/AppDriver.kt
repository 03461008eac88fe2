package com.melsavo.zerofill

import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import com.melsavo.zerofill.security.pinDataStore
import com.melsavo.zerofill.service.ShredService
import com.melsavo.zerofill.shred.shredDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Drives the app as a user would: starts MainActivity, reads the Compose semantics trees of every
 * window (dialogs included), taps with real touch events, and runs the service that a screen starts.
 */
class AppDriver {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /** The device's primary shared storage, holding the app's external files dir as on a phone. */
    val storage = File(app.getExternalFilesDirs(null)[0].path.substringBefore("/Android"))

    init {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        // Environment.isExternalStorageManager reads the user's first external dir.
        ShadowEnvironment.addExternalDir("emulated/0")
        // 64 GiB in 4 KiB blocks, a quarter of it free.
        ShadowStatFs.registerStats(storage, 16_777_216, 4_194_304, 4_194_304)
        // A full battery, so no wipe stops at the low-battery warning unless a test says so.
        setBattery(100)
        // The DataStores live as long as the process, which outlives a test: start each one empty.
        runBlocking {
            app.shredDataStore.edit { it.clear() }
            app.pinDataStore.edit { it.clear() }
        }
    }

    /** All-files access, as the system setting grants it (an app op). */
    fun grantStorage() = setStorageAccess(AppOpsManager.MODE_ALLOWED)

    fun denyStorage() = setStorageAccess(AppOpsManager.MODE_ERRORED)

    private fun setStorageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    /** Ends what a test left running: the service's jobs and the activity's pending frames would otherwise reach the next test. */
    fun close() {
        service?.destroy()
        if (::controller.isInitialized) controller.pause().stop().destroy()
        idle(1_000)
    }

    /** Starts the app and waits past the splash screen until [firstText] shows. */
    fun start(firstText: String = "OPEN FILE EXPLORER"): AppDriver {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(2_100)
        waitFor(firstText, 60_000)
        return this
    }

    fun setBattery(percent: Int) = shadowOf(app.getSystemService(BatteryManager::class.java))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent)

    fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Lets the main looper and background threads run until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 5_000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(10)
        }
    }

    fun waitFor(text: String, timeoutMs: Long = 5_000) = waitUntil(timeoutMs, "\"$text\"") { has(text) }

    private fun composeRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        return views.filterIsInstance<View>().filter { it.isAttachedToWindow }.mapNotNull { findComposeRoot(it) }
    }

    private fun findComposeRoot(v: View): View? {
        if (v is RootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findComposeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /** (node, its compose root) for every node of every window, the topmost window last. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(): List<Pair<SemanticsNode, View>> = composeRoots().flatMap { root ->
        // Placement can wait for the next draw; a finger meets the screen as it is laid out now.
        (root as RootForTest).measureAndLayoutForTest()
        all(root.semanticsOwner.rootSemanticsNode).map { it to root }
    }

    private fun labels(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun texts(): List<String> = nodes().flatMap { labels(it.first) }

    fun has(text: String) = texts().any { it == text }

    fun hasContaining(part: String) = texts().any { part in it }

    private fun find(label: String, nth: Int = 0): Pair<SemanticsNode, View> {
        val matches = nodes().filter { (n, _) -> label in labels(n) }
        if (matches.size <= nth) fail("no \"$label\" on screen: ${texts()}")
        // The innermost node with the label is the one a finger lands on; the last window is on top.
        return matches.filter { (n, _) -> n.children.none { c -> label in labels(c) } }.let { it.getOrElse(nth) { matches[nth] } }
    }

    /** Taps the centre of the [nth] node showing [label] (a text or a content description). */
    fun tap(label: String, nth: Int = 0, settleMs: Long = 300) {
        val (node, root) = find(label, nth)
        val b = node.boundsInWindow
        val x = (b.left + b.right) / 2
        val y = (b.top + b.bottom) / 2
        touch(root, x, y)
        repeat((settleMs / 50).toInt()) { idle() }
    }

    private fun touch(root: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        root.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        root.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Ticks the check box in the row showing [label], with a real touch. */
    fun tick(label: String) {
        val (row, root) = find(label)
        val box = row.children.single { SemanticsProperties.ToggleableState in it.config }.boundsInWindow
        touch(root, (box.left + box.right) / 2, (box.top + box.bottom) / 2)
        idle(300)
    }

    /** Types into the text field labelled [label], as the keyboard would. */
    fun type(label: String, text: String) {
        val (node, _) = nodes().first { (n, _) -> n.config.getOrNull(SemanticsActions.SetText) != null && label in labels(n) }
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        idle(100)
    }

    /** Whether the node labelled [label] (or the one it sits in) is enabled. */
    fun isEnabled(label: String) = find(label).first.config.getOrNull(SemanticsProperties.Disabled) == null

    fun pin(digits: String) = digits.forEach { tap(it.toString(), settleMs = 100) }

    /** The service that [runStartedService] created, which later commands reach. */
    var service: ServiceController<ShredService>? = null

    /** Runs the service that the app started last, as the system would, and returns its intent. */
    fun runStartedService(): Intent {
        var intent: Intent? = null
        waitUntil(5_000, "a started service") { shadowOf(app).nextStartedService?.also { intent = it } != null }
        val running = service
        if (running == null) {
            service = Robolectric.buildService(ShredService::class.java, intent).create().startCommand(0, 1)
        } else {
            running.withIntent(intent).startCommand(0, 2)
        }
        return intent!!
    }

    fun waitForJobsToEnd(timeoutMs: Long = 30_000) {
        waitUntil(timeoutMs, "the shred jobs to end") { ShredService.activeJobStates.value.isEmpty() }
        // A service that stopped itself is destroyed by the system, which Robolectric leaves to the test.
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
        waitUntil(timeoutMs, "the service to stop") { !ShredService.isShredding.value }
    }

    fun screenshot(name: String): File {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/$name.png").absoluteFile
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
