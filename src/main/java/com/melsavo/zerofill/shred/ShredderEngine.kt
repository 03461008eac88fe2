/*
 * Overwrites storage with the byte patterns of a ShredAlgorithm and then deletes what it wrote
 * over. It handles single files or directory trees, free space, thumbnail caches, or every file
 * under a root. Each public entry point moves to the IO dispatcher and runs one write per entry of
 * passPattern, filling 1 MB chunks through fillBuffer. Progress goes out through ShredProgress
 * callbacks. Cancellation is checked between chunks and rethrown, while other exceptions are
 * printed and turned into a false result.
 */
package com.melsavo.zerofill.shred

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.SecureRandom
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

object ShredderEngine {

    /**
     * One chunk size shared by every write loop; the progress and free-space checks are counted in
     * multiples of it.
     */
    private const val BUFFER_SIZE = 1024 * 1024 // 1MB buffer

    /**
     * Represents the current progress of a shredding operation.
     */
    data class ShredProgress(
        val currentFile: String,
        val currentPass: Int,
        val totalPasses: Int,
        val progressPercent: Float // 0.0 to 1.0
    )

    /**
     * Reads the secure-erase preference once, then delegates to shredFile and wraps its raw pass
     * numbers into ShredProgress carrying the top-level file name.
     */
    suspend fun shredUri(
        context: Context,
        uri: Uri,
        algorithm: ShredAlgorithm,
        onProgress: (ShredProgress) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        /**
         * The URI's path is used directly as a filesystem path, so a URI without a path throws
         * here.
         */
        val file = File(uri.path!!)
        /**
         * Suspends until the preference flow emits its first value and uses only that snapshot for
         * the whole run.
         */
        val secureMode = ShredPreferences.getSecureEraseMode(context).first()
        shredFile(context, file, algorithm, secureMode) { pass, total, progress ->
            onProgress(ShredProgress(file.name, pass, total, progress))
        }
    }

    /**
     * Returns true only when the file or the whole tree was removed. Overwrite passes run only in
     * secure mode; otherwise the file is just deleted.
     */
    internal suspend fun shredFile(
        context: Context,
        file: File,
        algorithm: ShredAlgorithm,
        secureMode: Boolean,
        onProgress: (Int, Int, Float) -> Unit
    ): Boolean {
        if (!file.exists()) return false

        if (file.isDirectory) {
            var allSuccess = true
            // If listFiles returns null, no children are visited and the later delete of the
            // directory decides the result.
            file.listFiles()?.forEach { child ->
                currentCoroutineContext().ensureActive()
                // The same onProgress is passed down, so pass numbers restart at 1 for each file
                // in the tree.
                if (!shredFile(context, child, algorithm, secureMode, onProgress)) {
                    allSuccess = false
                }
            }
            // A directory is deleted only after every child succeeded, because File.delete cannot
            // remove a non-empty directory.
            return if (allSuccess) {
                if (file.delete()) {
                    notifyMediaStore(context, file)
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        // Unwritable files fail here even when secure mode is off and no overwrite would happen.
        if (!file.canWrite()) return false

        val fileSize = file.length()
        // An empty file has no bytes to overwrite, so it is deleted straight away.
        if (fileSize == 0L) {
            if (file.delete()) {
                notifyMediaStore(context, file)
                return true
            }
            return false
        }

        try {
            if (secureMode) {
                // Mode "rwd" makes each write of file content reach storage synchronously.
                RandomAccessFile(file, "rwd").use { raf ->
                    val totalPasses = algorithm.passPattern.size
                    algorithm.passPattern.forEachIndexed { passIndex, pattern ->
                        currentCoroutineContext().ensureActive()
                        onProgress(passIndex + 1, totalPasses, 0f)
                        
                        // Each pass must restart at offset 0; without the seek, the second pass
                        // would append after the end and grow the file.
                        raf.seek(0)
                        val buffer = ByteArray(BUFFER_SIZE)
                        var bytesWritten = 0L
                        
                        while (bytesWritten < fileSize) {
                            currentCoroutineContext().ensureActive()
                            val remaining = fileSize - bytesWritten
                            // Example: a 2.5 MB file is written as chunks of 1 MB, 1 MB, then 0.5
                            // MB, so the file never grows past its original length.
                            val chunkSize = if (remaining < BUFFER_SIZE) remaining.toInt() else BUFFER_SIZE
                            
                            fillBuffer(buffer, chunkSize, pattern.type, pattern.customPattern)
                            raf.write(buffer, 0, chunkSize)
                            
                            bytesWritten += chunkSize
                            
                            // Update progress every 4MB
                            if (bytesWritten % (4 * BUFFER_SIZE) == 0L) {
                                // Reports fire only at exact multiples of 4 MB. For a 5 MB file,
                                // the report after the fourth chunk says 0.8, and nothing is
                                // reported after the last chunk.
                                onProgress(passIndex + 1, totalPasses, bytesWritten.toFloat() / fileSize)
                            }
                        }
                    }
                }
            }
            
            // Finally delete if secure mode is on or just do a regular delete
            if (file.delete()) {
                notifyMediaStore(context, file)
                return true
            } else {
                return false
            }
        } catch (e: CancellationException) {
            // Rethrown so the generic handler below does not turn a coroutine cancellation into a
            // plain false.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Asks the media scanner to rescan a deleted path, with no MIME types and no callback, so the
     * call does not wait for the scan.
     */
    private fun notifyMediaStore(context: Context, file: File) {
        try {
            MediaScannerConnection.scanFile(
                context,
                arrayOf(file.absolutePath),
                null,
                null
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * For each pass, fills the volume with temporary files until less than 10 MB is free, then
     * deletes them all before the next pass.
     */
    suspend fun wipeFreeSpace(
        context: Context,
        root: File,
        algorithm: ShredAlgorithm,
        onProgress: (ShredProgress) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // Prefer an app-specific external files directory located under root
        val targetDir = context.getExternalFilesDirs(null)!!.firstOrNull { 
            // getExternalFilesDirs can hold null entries, which are skipped. If no app directory
            // lies under root, root itself receives the temp files.
            it != null && it.absolutePath.startsWith(root.absolutePath) 
        } ?: root
        
        if (!targetDir.exists()) targetDir.mkdirs()

        val tempFiles = mutableListOf<File>()
        val totalPasses = algorithm.passPattern.size
        
        try {
            algorithm.passPattern.forEachIndexed { passIndex, pattern ->
                ensureActive()
                var fileCount = 0L
                // Free space is measured once at the start of each pass and used as the
                // denominator for that pass's progress.
                val totalSpace = StatFs(root.path).availableBytes
                
                // Creates a new temp file each time the previous one reaches its 2 GB cap. Exits
                // only through a break on low space or an IOException.
                while (true) {
                    ensureActive()
                    val stats = StatFs(root.path)
                    val availableBytes = stats.availableBytes
                    
                    // Stop when we have less than 10MB left
                    if (availableBytes < 10 * 1024 * 1024) {
                        break
                    }
                    
                    // Cap temp files at 2GB
                    val tempFile = File(targetDir, "zerofill_temp_${UUID.randomUUID()}.dat")
                    // The file is registered before any write, so partially written files are
                    // still deleted on failure or cancellation.
                    tempFiles.add(tempFile)
                    
                    val fos = FileOutputStream(tempFile)
                    val buffer = ByteArray(BUFFER_SIZE)
                    var fileBytesWritten = 0L
                    
                    try {
                        // Write in 1MB chunks, limit file to 2GB (2048 chunks)
                        while (fileBytesWritten < 2L * 1024 * 1024 * 1024) {
                            ensureActive()
                            // Free space is checked at byte 0 and then every 100 chunks, so up to
                            // about 100 MB can be written between checks.
                            if (fileBytesWritten % (100 * BUFFER_SIZE) == 0L) {
                                val currentAvailable = StatFs(root.path).availableBytes
                                if (currentAvailable < 10 * 1024 * 1024) {
                                    break
                                }
                            }
                            
                            fillBuffer(buffer, BUFFER_SIZE, pattern.type, pattern.customPattern)
                            fos.write(buffer)
                            fileBytesWritten += BUFFER_SIZE
                            // fileCount accumulates across all temp files of this pass and resets
                            // when the next pass begins.
                            fileCount += BUFFER_SIZE
                            
                            // Update progress every 50 chunks (about 50MB)
                            if (fileCount % (50 * BUFFER_SIZE) == 0L) {
                                // Example: with 1000 MB free at pass start and 500 MB written,
                                // this reports 0.5. The clamp keeps the value at 1 if more is
                                // written than the snapshot showed.
                                val passProgress = (fileCount.toFloat() / totalSpace).coerceIn(0f, 1f)
                                onProgress(ShredProgress("Free Space", passIndex + 1, totalPasses, passProgress))
                            }
                        }
                    } catch (e: IOException) {
                        // Usually means the disk is full; end this pass
                        break
                    } finally {
                        try {
                            // fd.sync forces the written data to the device before use closes the
                            // stream.
                            fos.use {
                                it.flush()
                                it.fd.sync()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                
                // Clean up temp files for this pass before moving to next pass
                tempFiles.forEach { it.delete() }
                tempFiles.clear()
            }
            true
        } catch (e: CancellationException) {
            // On cancellation the temp files of the current pass are removed before the exception
            // continues upward.
            tempFiles.forEach { it.delete() }
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            tempFiles.forEach { it.delete() }
            false
        }
    }

    suspend fun wipeGalleryCache(
        context: Context,
        algorithm: ShredAlgorithm,
        onProgress: (ShredProgress) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // Target common cache locations.
        val cacheDirs = listOf(
            File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails"),
            File(Environment.getExternalStorageDirectory(), "Android/data/com.android.gallery3d/cache"),
            File(Environment.getExternalStorageDirectory(), "Pictures/.thumbnails")
        )
        
        // The preference is read once. When it is off, cache files are deleted without being
        // overwritten.
        val secureErase = ShredPreferences.getSecureEraseMode(context).first()
        val allFiles = mutableListOf<File>()
        
        for (dir in cacheDirs) {
            // All files are collected before any deletion so the total count is known for the
            // progress fraction.
            if (dir.exists() && dir.isDirectory) {
                dir.walkTopDown().forEach { file ->
                    if (file.isFile) {
                        allFiles.add(file)
                    }
                }
            }
        }
        
        // No cache files counts as success.
        if (allFiles.isEmpty()) return@withContext true
        
        val totalFiles = allFiles.size
        var processedFiles = 0
        var allSuccess = true
        
        for (file in allFiles) {
            ensureActive()
            try {
                val size = file.length()
                if (size > 0 && secureErase) {
                    for (pattern in algorithm.passPattern) {
                        ensureActive()
                        // Opened without truncating, so the loop rewrites the file's own size bytes
                        // in place from the start.
                        RandomAccessFile(file, "rw").use { raf ->
                            raf.channel.position(0)
                            val buffer = ByteArray(BUFFER_SIZE)
                            var bytesWritten = 0L
                            while (bytesWritten < size) {
                                ensureActive()
                                val remaining = size - bytesWritten
                                val chunk = if (remaining < BUFFER_SIZE) remaining.toInt() else BUFFER_SIZE
                                fillBuffer(buffer, chunk, pattern.type, pattern.customPattern)
                                raf.write(buffer, 0, chunk)
                                bytesWritten += chunk
                            }
                            // Each pass is synced before the file is closed and reopened for the
                            // next pattern.
                            raf.fd.sync()
                        }
                    }
                }
                // The return value is not checked, so only an exception marks this run
                // unsuccessful.
                file.delete()
                
                processedFiles++
                val percent = processedFiles.toFloat() / totalFiles
                // Progress counts files, not bytes. Example: after 3 of 4 files it reports 0.75,
                // always as pass 1 of 1.
                onProgress(ShredProgress("Gallery Cache", 1, 1, percent))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                allSuccess = false
                // Deletion is still attempted after a failed overwrite.
                file.delete()
            }
        }
        
        // False if any file's overwrite failed.
        allSuccess
    }

    /**
     * Overwrites with every pattern and deletes each file under root, except paths containing the
     * app's package name.
     */
    suspend fun wipeFullStorage(
        context: Context,
        root: File,
        algorithm: ShredAlgorithm,
        onProgress: (ShredProgress) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        val allFiles = mutableListOf<File>()
        
        // Skip files whose path contains the app's package name
        if (root.exists() && root.isDirectory) {
            root.walkTopDown().forEach { file ->
                if (file.isFile) {
                    val path = file.absolutePath
                    // A plain substring test, so any path that merely contains the package name
                    // anywhere is also skipped.
                    if (!path.contains(context.packageName)) {
                        allFiles.add(file)
                    }
                }
            }
        }
        
        if (allFiles.isEmpty()) return@withContext true
        
        val totalFiles = allFiles.size
        var processedFiles = 0
        var allSuccess = true
        
        for (file in allFiles) {
            ensureActive()
            try {
                val size = file.length()
                // Zero-length files have nothing to overwrite and go straight to deletion.
                if (size > 0) {
                    // Always overwrites, regardless of the secure erase preference
                    for (pattern in algorithm.passPattern) {
                        ensureActive()
                        RandomAccessFile(file, "rw").use { raf ->
                            raf.channel.position(0)
                            val buffer = ByteArray(BUFFER_SIZE)
                            var bytesWritten = 0L
                            while (bytesWritten < size) {
                                ensureActive()
                                val remaining = size - bytesWritten
                                val chunk = if (remaining < BUFFER_SIZE) remaining.toInt() else BUFFER_SIZE
                                fillBuffer(buffer, chunk, pattern.type, pattern.customPattern)
                                raf.write(buffer, 0, chunk)
                                bytesWritten += chunk
                            }
                            raf.fd.sync()
                        }
                    }
                }
                // A failed delete marks the run unsuccessful but does not stop the remaining
                // files.
                if (!file.delete()) allSuccess = false
                
                processedFiles++
                val percent = processedFiles.toFloat() / totalFiles
                onProgress(ShredProgress(file.name, 1, 1, percent))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                allSuccess = false
                file.delete()
            }
        }
        
        allSuccess
    }

    /**
     * One generator is shared by every call that needs random passes.
     */
    private val secureRandom = SecureRandom()
    /**
     * Only the first length bytes are defined for callers, which write exactly that many bytes.
     */
    private fun fillBuffer(buffer: ByteArray, length: Int, type: ShredAlgorithm.PatternType, customPattern: ByteArray? = null) {
        when (type) {
            ShredAlgorithm.PatternType.FIXED_ZERO -> {
                Arrays.fill(buffer, 0, length, 0x00.toByte())
            }
            ShredAlgorithm.PatternType.FIXED_ONE -> {
                Arrays.fill(buffer, 0, length, 0xFF.toByte())
            }
            ShredAlgorithm.PatternType.RANDOM -> {
                // Randomizes the whole buffer, including bytes past length, which are never
                // written.
                secureRandom.nextBytes(buffer)
            }
            ShredAlgorithm.PatternType.FIXED_CUSTOM -> {
                // A null custom pattern falls back to a single zero byte.
                val pattern = customPattern ?: byteArrayOf(0x00.toByte())
                // An empty pattern leaves the buffer as the previous fill left it.
                if (pattern.isNotEmpty()) {
                    if (pattern.size == 1) {
                        Arrays.fill(buffer, 0, length, pattern[0])
                    } else {
                        for (i in 0 until length) {
                            // Example: pattern A B C with length 5 gives A B C A B. Because
                            // 1,048,576 mod 3 is 1, the pattern's phase shifts by one between full
                            // chunks.
                            buffer[i] = pattern[i % pattern.size]
                        }
                    }
                }
            }
        }
    }
}
