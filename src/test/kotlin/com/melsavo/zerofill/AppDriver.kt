package com.melsavo.zerofill

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.melsavo.zerofill.service.ShredService
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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
    }

    fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)

    fun denyStorage() = shadowOf(app).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)

    /** Starts the app and waits past the splash screen until [firstText] shows. */
    fun start(firstText: String = "OPEN FILE EXPLORER"): AppDriver {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor(firstText, 10_000)
        return this
    }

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
    private fun nodes(): List<Pair<SemanticsNode, View>> =
        composeRoots().flatMap { root -> all((root as RootForTest).semanticsOwner.rootSemanticsNode).map { it to root } }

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
        val target = root.rootView
        val t = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        repeat((settleMs / 50).toInt()) { idle() }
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

    /** Runs the service that the app started last, as the system would, and returns its intent. */
    fun runStartedService(): Intent {
        var intent: Intent? = null
        waitUntil(5_000, "a started service") { shadowOf(app).nextStartedService?.also { intent = it } != null }
        Robolectric.buildService(ShredService::class.java, intent).create().startCommand(0, 1)
        return intent!!
    }

    fun waitForJobsToEnd(timeoutMs: Long = 30_000) =
        waitUntil(timeoutMs, "the shred jobs to end") { ShredService.activeJobStates.value.isEmpty() && !ShredService.isShredding.value }

    fun screenshot(name: String): File {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/$name.png").absoluteFile
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
