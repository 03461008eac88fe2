/*
 * Runs the file explorer end to end through AppDriver, then calls ShredderEngine directly. The
 * first two tests build folders under the driver's shared storage and reach the explorer from Home
 * or from the drawer. The shred test ticks rows, picks an algorithm, confirms, runs the started
 * service, then checks the intent, the disk, the list and the notifications. The engine test
 * watches file content through hard links, which keep the bytes readable after the shredded path
 * is deleted; it flips the secure-erase preference between cases, so their order matters.
 */
package com.melsavo.zerofill

import android.app.NotificationManager
import android.net.Uri
import android.text.format.Formatter
import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.shred.ShredPreferences
import com.melsavo.zerofill.shred.ShredderEngine
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 9 (the file explorer, both ways in) and job 10 (ShredderEngine). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExplorerFlowTest {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Access is granted before any test starts the app, so the explorer opens without asking for
     * permission.
     */
    private val driver = AppDriver().apply { grantStorage() }

    @After
    fun close() = driver.close()

    @Test
    fun explorerFromHomeShredsTheSelectedFilesAndFolder() {
        // The selection totals 6500 bytes: a.txt 1000, b.txt 2000, and the 3000 and 500 inside
        // Old, which counts with its contents; keep.txt stays unticked.
        val docs = File(driver.storage, "Docs").apply { mkdirs() }
        val a = File(docs, "a.txt").apply { writeBytes(ByteArray(1000) { 1 }) }
        val b = File(docs, "b.txt").apply { writeBytes(ByteArray(2000) { 2 }) }
        val old = File(docs, "Old")
        val nested = File(old, "sub/c.txt").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000) { 3 }) }
        File(old, "d.txt").writeBytes(ByteArray(500) { 4 })
        val keep = File(docs, "keep.txt").apply { writeText("keep") }
        driver.start()

        driver.tap("OPEN FILE EXPLORER")
        driver.waitFor(driver.storage.absolutePath)
        driver.tap("Docs")
        driver.waitFor(docs.absolutePath)
        // Entering Old and going Up checks navigation both ways: sub proves Old opened, and
        // keep.txt proves Docs is back.
        driver.tap("Old")
        driver.waitFor("sub")
        driver.tap("Up")
        driver.waitFor("keep.txt")
        assertTrue(driver.has(docs.absolutePath) && driver.has("a.txt"))
        // With nothing ticked the shred button shows a zero count and is disabled.
        assertFalse(driver.isEnabled("SHRED (0)"))

        listOf("a.txt", "b.txt", "Old").forEach { driver.tick(it) }
        driver.tap("SHRED (3)")
        driver.waitFor("Security Standard")
        driver.waitFor("3 files • ${Formatter.formatFileSize(driver.app, 6500)}")
        val hmg = ShredAlgorithm.BritishHmgIs5
        driver.tap(hmg.title)
        driver.waitFor("Confirm Shredding")
        assertTrue(driver.has("3 item(s) will be permanently erased"))
        driver.tap("SHRED NOW")

        val intent = driver.runStartedService()
        // Old is passed as one folder path, not as its files, so its contents are left to the
        // service's recursion.
        assertEquals(
            setOf(a.absolutePath, b.absolutePath, old.absolutePath),
            intent.getStringArrayListExtra("FILE_PATHS")!!.toSet(),
        )
        assertEquals(hmg.id, intent.getStringExtra("ALGORITHM_ID"))
        driver.waitForJobsToEnd()
        driver.waitFor("SHREDDING COMPLETE")
        assertFalse(a.exists() || b.exists() || old.exists() || nested.exists())
        assertTrue(keep.exists())
        // After the job the list reloads without the shredded rows, while keep.txt remains.
        assertFalse("shredded items still listed: ${driver.texts()}", driver.has("a.txt") || driver.has("b.txt") || driver.has("Old"))
        assertTrue(driver.has("keep.txt"))

        driver.tap("DONE")
        assertFalse(driver.has("SHREDDING COMPLETE"))

        // A file that is gone when the service runs is not reported as erased.
        driver.tick("keep.txt")
        driver.tap("SHRED (1)")
        driver.tap(hmg.title)
        driver.tap("SHRED NOW")
        // Deleting keep.txt after confirming but before the service runs makes the shred meet a
        // missing file.
        keep.delete()
        driver.runStartedService()
        driver.waitForJobsToEnd()
        driver.waitFor("SHREDDING FAILED")
        val titles = shadowOf(driver.app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString("android.title") }
        assertTrue(titles.toString(), "Shredding Failed" in titles && "Shredding Completed" !in titles)
    }

    @Test
    fun drawerVolumeOpensTheExplorerAtThatVolume() {
        val docs = File(driver.storage, "Docs").apply { mkdirs() }
        driver.start()
        // From Settings, so the drawer's volume is the only "Internal Storage" on screen.
        driver.tap("Menu")
        driver.tap("Settings")
        driver.tap("Menu")
        driver.tap("Internal Storage")
        driver.waitFor(driver.storage.absolutePath)
        driver.waitFor(docs.name)
    }

    @Test
    fun engineOverwritesEveryPassThenDeletesOrJustDeletes() = runBlocking {
        val ctx = driver.app
        val algo = ShredAlgorithm.GermanVsitr // ends with a pass of 'A' (0x41)
        val original = ByteArray(3000) { (it % 97).toByte() }

        // The link shares the file's content, so after shredUri deletes the file it still shows
        // the last bytes written.
        fun fileWithLink(name: String): Pair<File, File> {
            val f = tmp.newFile(name).apply { writeBytes(original) }
            val link = File(tmp.root, "$name.link")
            Files.createLink(link.toPath(), f.toPath())
            return f to link
        }

        // Secure erase on: each pass starts on what the one before wrote (00/FF by turns), the last
        // leaves 'A', then the file goes.
        ShredPreferences.setSecureEraseMode(ctx, true)
        val (secure, secureLink) = fileWithLink("secure.bin")
        val seen = mutableListOf<Pair<Int, Set<Byte>>>()
        // Each callback records the pass number and the content at that moment; pass 1 sees the
        // original bytes, so each pass reports before its own bytes land.
        assertTrue(ShredderEngine.shredUri(ctx, Uri.fromFile(secure), algo) { seen += it.currentPass to secureLink.readBytes().toSet() })
        assertFalse(secure.exists())
        val zero = setOf<Byte>(0)
        val ones = setOf<Byte>(-1)
        // A fully written pass collapses to one byte value, with 0xFF seen as -1 as a signed Byte.
        assertEquals(listOf(1 to original.toSet(), 2 to zero, 3 to ones, 4 to zero, 5 to ones, 6 to zero, 7 to ones), seen)
        assertArrayEquals(ByteArray(original.size) { 0x41 }, secureLink.readBytes())

        // Folders go recursively, each file overwritten first.
        val folder = tmp.newFolder("folder")
        val deep = File(folder, "sub/deep.bin").apply { parentFile!!.mkdirs(); writeBytes(original) }
        File(folder, "empty.txt").createNewFile()
        val deepLink = File(tmp.root, "deep.link").also { Files.createLink(it.toPath(), deep.toPath()) }
        // The tree holds a nested file and an empty one; the deep file's link proves it was
        // overwritten before the folder went.
        assertTrue(ShredderEngine.shredUri(ctx, Uri.fromFile(folder), algo) {})
        assertFalse(folder.exists())
        assertArrayEquals(ByteArray(original.size) { 0x41 }, deepLink.readBytes())

        // Secure erase off: a plain delete, the content stays as it was.
        ShredPreferences.setSecureEraseMode(ctx, false)
        val (plain, plainLink) = fileWithLink("plain.bin")
        val plainPasses = mutableListOf<Int>()
        assertTrue(ShredderEngine.shredUri(ctx, Uri.fromFile(plain), algo) { plainPasses += it.currentPass })
        assertFalse(plain.exists())
        // No pass callback fires with secure erase off, and the link keeps the original bytes.
        assertTrue(plainPasses.isEmpty())
        assertArrayEquals(original, plainLink.readBytes())
    }
}
