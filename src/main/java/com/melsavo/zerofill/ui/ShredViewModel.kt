/*
 * Backs the shredding screen by holding its dialog, storage and job state in StateFlows and by
 * starting or stopping ShredService through intents. A file shred moves from
 * initiateShreddingSequence to the algorithm dialog, then onAlgorithmSelected to the confirmation
 * dialog, then onConfirmationProceed to startShredding. Every start path, including the wipe
 * actions that the UI runs after requestSecureErase and confirmSecureErase, goes through
 * checkBatteryAndRun. That check can park the work in pendingShredAction behind a battery warning.
 * The init block mirrors ShredService.activeJobStates into UI jobs with timers and raises the
 * completion dialog when the job list empties. refreshStorageInfo rebuilds the volume list from
 * the permission check and getStoragePaths.
 */
package com.melsavo.zerofill.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melsavo.zerofill.service.ShredService
import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.shred.ShredPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class ShredViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One row of the storage list. usedBytes is totalBytes minus StatFs availableBytes, so space
     * that apps cannot use counts as used. isRemovable is false only for the single internal
     * entry.
     */
    data class StorageVolume(
        val name: String,
        val path: String,
        val totalBytes: Long,
        val freeBytes: Long,
        val usedBytes: Long,
        val isRemovable: Boolean
    )

    /**
     * Rebuilt from scratch on each emission of ShredService.activeJobStates. The timer text is
     * computed at that moment, so it only advances when the service emits again.
     */
    private val _activeJobs = MutableStateFlow<List<UiJobState>>(emptyList())
    val activeJobs: StateFlow<List<UiJobState>> = _activeJobs.asStateFlow()

    /**
     * Job id mapped to the wall-clock time at which this ViewModel first saw the job. It is kept
     * in memory only, so a job already running when the ViewModel is created gets its
     * first-observation time as its start.
     */
    private val jobStartTimes = mutableMapOf<String, Long>()

    private val _isShredding = MutableStateFlow(false)
    val isShredding: StateFlow<Boolean> = _isShredding.asStateFlow()

    /**
     * Pairs the service's job state with the formatted timer text that the collector in init
     * builds for it.
     */
    data class UiJobState(val state: ShredService.Companion.JobState, val timer: String)

    private val _shredLog = MutableStateFlow<List<String>>(emptyList())
    val shredLog: StateFlow<List<String>> = _shredLog.asStateFlow()

    private val _storageVolumes = MutableStateFlow<List<StorageVolume>>(emptyList())
    val storageVolumes: StateFlow<List<StorageVolume>> = _storageVolumes.asStateFlow()

    private val _showBatteryWarning = MutableStateFlow(false)
    val showBatteryWarning: StateFlow<Boolean> = _showBatteryWarning.asStateFlow()

    /**
     * Set by requestSecureErase and cleared by confirmSecureErase and dismissSecureErase. A
     * non-null value therefore also means the dialog is open.
     */
    private val _showSecureEraseDialog = MutableStateFlow<String?>(null) // Target name or null
    val showSecureEraseDialog: StateFlow<String?> = _showSecureEraseDialog.asStateFlow()

    /**
     * Shows "Calculating..." until the preferences are read, then the estimate followed by the
     * algorithm title. confirmSecureErase leaves the text in place, and only dismissSecureErase
     * clears it.
     */
    private val _secureEraseEstimation = MutableStateFlow<String?>(null)
    val secureEraseEstimation: StateFlow<String?> = _secureEraseEstimation.asStateFlow()
    
    /**
     * Result dialog content, written only by the job collector in init and cleared by
     * dismissCompletionDialog.
     */
    data class CompletionState(val isSuccess: Boolean, val title: String, val message: String)

    private val _completionState = MutableStateFlow<CompletionState?>(null)
    val completionState: StateFlow<CompletionState?> = _completionState.asStateFlow()

    /**
     * The UI shows the message and then calls clearToast. A StateFlow skips a value equal to its
     * current one, so the same message sent twice without clearing is delivered once.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    fun clearToast() {
        _toastMessage.value = null
    }

    fun dismissCompletionDialog() {
        _completionState.value = null
    }

    /**
     * A single slot shared by the secure-erase dialog and the battery warning. A newer request
     * replaces any action still waiting. Every confirm or dismiss path nulls it.
     */
    private var pendingShredAction: (() -> Unit)? = null
    private var pendingWipeTarget: StorageVolume? = null
    /**
     * Set by cancelShredding and read and reset by the collector in init when the job list
     * empties.
     */
    private var wasCancelled = false

    private val _hasStoragePermission = MutableStateFlow(false)
    val hasStoragePermission: StateFlow<Boolean> = _hasStoragePermission.asStateFlow()

    init {
        refreshStorageInfo() // Initial load

        // Collects on viewModelScope for the life of the ViewModel. The steps below read
        // _activeJobs before it is overwritten further down, so the non-empty-to-empty change can
        // be detected.
        viewModelScope.launch {
            ShredService.activeJobStates.collect { jobs ->
                if (jobs.isEmpty() && _activeJobs.value.isNotEmpty()) {
                    // cancelShredding sets this flag before stopping the service, so the empty
                    // list that follows reports a cancel instead of success. It is then reset for
                    // the next run. A run in which a job failed reports that failure.
                    if (wasCancelled) {
                        _completionState.value = CompletionState(
                            isSuccess = false,
                            title = "SHREDDING CANCELLED",
                            message = "The operation was cancelled by the user."
                        )
                        wasCancelled = false
                    } else if (ShredService.lastRunFailed) {
                        _completionState.value = CompletionState(
                            isSuccess = false,
                            title = "SHREDDING FAILED",
                            message = "Some of the selected files could not be erased."
                        )
                    } else {
                        _completionState.value = CompletionState(
                            isSuccess = true,
                            title = "SHREDDING COMPLETE",
                            message = "The selected files have been permanently erased and cannot be recovered."
                        )
                    }
                }
                // Prunes start times of jobs that are gone, then stamps new ids, so every job in
                // this emission has an entry before the timers are computed.
                val currentJobIds = jobs.map { it.id }.toSet()
                jobStartTimes.keys.retainAll(currentJobIds)
                jobs.forEach { job ->
                    if (!jobStartTimes.containsKey(job.id)) {
                        jobStartTimes[job.id] = System.currentTimeMillis()
                    }
                }
                _activeJobs.value = jobs.map { job ->
                    val startTime = jobStartTimes[job.id] ?: System.currentTimeMillis()
                    val elapsed = System.currentTimeMillis() - startTime
                    // Example: progress 0.25 after 60,000 ms gives a total of 240,000 ms, shown as
                    // "Elapsed: 01:00 / Total: 04:00". The total is the whole projected run, not
                    // the time remaining. At or below 0.01, or at 1.0 and above, only the elapsed
                    // time is shown, so a tiny fraction cannot inflate the projection.
                    val progress = job.progress?.progressPercent ?: 0f
                    val timerText = if (progress > 0.01f && progress < 1.0f) {
                        val totalEstimated = (elapsed / progress).toLong()
                        "Elapsed: ${formatDuration(elapsed)} / Total: ${formatDuration(totalEstimated)}"
                    } else {
                        "Elapsed: ${formatDuration(elapsed)}"
                    }
                    UiJobState(job, timerText)
                }
                // Storage is re-read once the list is empty, so the free and used figures reflect
                // what the finished jobs changed.
                _isShredding.value = jobs.isNotEmpty()
                if (jobs.isEmpty()) {
                    refreshStorageInfo()
                }
            }
        }
    }

    /**
     * The selected URIs while the algorithm dialog is open, and null when it is closed.
     * onAlgorithmSelected reads them from here.
     */
    private val _showAlgorithmDialog = MutableStateFlow<List<Uri>?>(null)
    val showAlgorithmDialog: StateFlow<List<Uri>?> = _showAlgorithmDialog.asStateFlow()

    /**
     * The URIs together with the chosen algorithm id while the confirmation dialog is open.
     * onConfirmationProceed consumes the pair.
     */
    private val _showConfirmationDialog = MutableStateFlow<Pair<List<Uri>, String>?>(null)
    val showConfirmationDialog: StateFlow<Pair<List<Uri>, String>?> = _showConfirmationDialog.asStateFlow()

    /**
     * Reset to 0 when a selection starts and filled in later by a background size scan. The dialog
     * sees 0 until the scan finishes.
     */
    private val _shredSelectionSize = MutableStateFlow(0L)
    val shredSelectionSize: StateFlow<Long> = _shredSelectionSize.asStateFlow()

    /**
     * Stores the action, opens the dialog and then fills the estimate in asynchronously. A target
     * name containing "Free Space" sizes the estimate by freeBytes, and any other name sizes it by
     * usedBytes. With no volume given, the first non-removable volume is used. With no volumes at
     * all, for example without permission, the size is 0 and the text stays "Calculating...
     * (title)".
     */
    fun requestSecureErase(targetName: String, volume: StorageVolume? = null, action: () -> Unit) {
        pendingShredAction = action
        pendingWipeTarget = volume
        _showSecureEraseDialog.value = targetName
        _secureEraseEstimation.value = "Calculating..."
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            // Takes the current value of each preference flow, so the estimate reflects the saved
            // algorithm and pass count rather than a choice made in the dialog.
            val algoId = ShredPreferences.getLastAlgorithmId(ctx).first()
            val passes = ShredPreferences.getPassesCount(ctx).first()
            val algo = resolveAlgorithm(algoId, passes)
            val passCount = algo.passPattern.size
            val tSize = if (targetName.contains("Free Space")) {
                 val targetVol = volume ?: _storageVolumes.value.firstOrNull { !it.isRemovable }
                 targetVol?.freeBytes ?: 0L
            } else {
                 val targetVol = volume ?: _storageVolumes.value.firstOrNull { !it.isRemovable }
                 targetVol?.usedBytes ?: 0L
            }

            _secureEraseEstimation.value = "${calculateEstimation(tSize, passCount)} (${algo.title})"
        }
    }

    /**
     * The slot is cleared before the action runs. If the action parks itself behind the battery
     * warning, it stores itself again in pendingShredAction and is not wiped afterwards.
     */
    fun confirmSecureErase() {
        _showSecureEraseDialog.value = null
        val action = pendingShredAction
        pendingShredAction = null
        pendingWipeTarget = null
        action?.invoke()
    }

    fun dismissSecureErase() {
        _showSecureEraseDialog.value = null
        _secureEraseEstimation.value = null
        pendingShredAction = null
        pendingWipeTarget = null
    }

    /**
     * The stored action is the body that checkBatteryAndRun received, so it runs without a second
     * battery check.
     */
    fun confirmBatteryWarning() {
        _showBatteryWarning.value = false
        pendingShredAction?.invoke()
        pendingShredAction = null
        pendingWipeTarget = null
    }

    fun dismissBatteryWarning() {
        _showBatteryWarning.value = false
        pendingShredAction = null
        pendingWipeTarget = null
    }

    /**
     * Runs on Dispatchers.IO. A missing permission publishes an empty list and
     * hasStoragePermission as false. Any exception leaves the previous volume list in place and,
     * when showFeedback is set, posts an error toast.
     */
    fun refreshStorageInfo(showFeedback: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val context = getApplication<Application>().applicationContext
                val hasPermission = checkStoragePermission(context)
                _hasStoragePermission.value = hasPermission

                if (!hasPermission) {
                    _storageVolumes.value = emptyList()
                    if (showFeedback) {
                        withContext(Dispatchers.Main) {
                            _toastMessage.value = "Storage permission required."
                        }
                    }
                    return@launch
                }

                // Paths equal to the primary external storage directory or containing "emulated"
                // count as internal. Example: /storage/emulated/0 is internal and
                // /storage/ABCD-1234 is external. At most one internal entry is added, and none if
                // no path matches.
                val paths = getStoragePaths(context)
                val volumes = mutableListOf<StorageVolume>()

                // 1. Internal Storage
                val internalPath = Environment.getExternalStorageDirectory().absolutePath
                
                // Filter out internal storage from the list of paths to process external volumes
                val externalPaths = paths.filter { path ->
                    !(path.absolutePath == internalPath || path.absolutePath.contains("emulated"))
                }
                
                // Add Main Internal Storage first
                // StatFs is read from internalPath, not from the matched entry.
                for (path in paths) {
                    if (path.absolutePath == internalPath || path.absolutePath.contains("emulated")) {
                        try {
                            val stat = StatFs(internalPath) 
                            val total = stat.totalBytes
                            val free = stat.availableBytes
                            val used = total - free
                            volumes.add(StorageVolume(
                                name = "Internal Storage",
                                path = internalPath,
                                totalBytes = total,
                                freeBytes = free,
                                usedBytes = used,
                                isRemovable = false
                            ))
                        } catch (e: Exception) { /* ignore */ }
                        break // Only add one internal entry
                    }
                }

                // 2. External / Other Storage (SD Cards, USB, Other partitions)
                externalPaths.forEachIndexed { index, path ->
                    var total = 0L
                    var free = 0L
                    var used = 0L
                    try {
                        val stat = StatFs(path.absolutePath)
                        total = stat.totalBytes
                        free = stat.availableBytes
                        used = total - free
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // One external path is named "SD Card / USB". Several are numbered in the
                    // insertion order of getStoragePaths, which keeps the order of its sources.
                    val name = if (externalPaths.size > 1) "External Storage ${index + 1}" else "SD Card / USB"
                    // UI Logic: Use isRemovable=true for any storage that is NOT the primary emulated storage.
                    volumes.add(StorageVolume(name, path.absolutePath, total, free, used, true))
                }

                _storageVolumes.value = volumes
                
                if (showFeedback) {
                    withContext(Dispatchers.Main) {
                         _toastMessage.value = if (volumes.isEmpty()) "No storage devices detected." else "Storage devices refreshed."
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (showFeedback) {
                    withContext(Dispatchers.Main) {
                        _toastMessage.value = "Error scanning storage."
                    }
                }
            }
        }
    }

    /**
     * From API 30 this checks all-files access. Below that it checks the WRITE_EXTERNAL_STORAGE
     * grant.
     */
    private fun checkStoragePermission(context: Context): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Merges five sources into one insertion-ordered set of absolute path strings: StorageManager
     * volumes, roots of app-specific external dirs, /storage, /mnt/media_rw and /proc/mounts.
     * Duplicates are removed only by exact string, so a device reached under two mount points
     * appears twice. Only paths that exist are returned.
     */
    private fun getStoragePaths(context: Context): List<File> {
        val validPaths = mutableSetOf<String>()

        // 1. StorageManager (Modern API)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            val sm = context.getSystemService(Context.STORAGE_SERVICE) as android.os.storage.StorageManager
            val volumes = sm.storageVolumes
            for (volume in volumes) {
                 var path: File? = null
                 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                     path = volume.directory
                 }
                 // Fallback to reflection if directory is null or API < 30
                 if (path == null) {
                     try {
                         // Calls the volume's getPath or getPathFile by reflection. If both fail,
                         // the volume adds nothing.
                         val getPathMethod = volume.javaClass.getMethod("getPath")
                         val pathStr = getPathMethod.invoke(volume) as String
                         path = File(pathStr)
                     } catch (e: Exception) {
                         // Try getPathFile if available
                         try {
                             val getPathFileMethod = volume.javaClass.getMethod("getPathFile")
                             path = getPathFileMethod.invoke(volume) as File
                         } catch (e2: Exception) { }
                     }
                 }
                 if (path != null) {
                     validPaths.add(path.absolutePath)
                 }
            }
        }

        // 2. Storage roots of the app-specific external dirs
        val appDirs = context.getExternalFilesDirs(null)
        for (file in appDirs) {
            if (file != null) {
                // Return path to the root of the storage, not the /Android/data... folder
                val root = getRootFromAppDir(file)
                validPaths.add(root.absolutePath)
            }
        }
        
        // 3. Scan /storage directory (Standard Android External Storage Route)
        val storageDir = File("/storage")
        if (storageDir.exists() && storageDir.isDirectory) {
            val children = storageDir.listFiles()
            if (children != null) {
                for (child in children) {
                    if (child.isDirectory && child.name != "self" && child.name != "emulated") {
                        validPaths.add(child.absolutePath)
                    }
                }
            }
        }

        // 4. Scan /mnt/media_rw (secondary storage mount points)
        val mediaRw = File("/mnt/media_rw")
        if (mediaRw.exists() && mediaRw.isDirectory) {
             val children = mediaRw.listFiles()
             if (children != null) {
                 for (child in children) {
                     // Every directory here is treated as a storage root
                     if (child.isDirectory) {
                         validPaths.add(child.absolutePath)
                     }
                 }
             }
        }

        // 5. /proc/mounts parsing (Fallback for hidden mounts)
        try {
            val mounts = File("/proc/mounts")
            mounts.forEachLine { line ->
                val parts = line.split(Regex("\\s+"))
                if (parts.size >= 2) {
                    val mountPoint = parts[1]
                    // Filter 1: Must be in /storage/ or /mnt/media_rw/ or /mnt/sdcard
                    if (mountPoint.startsWith("/storage/") || 
                        mountPoint.startsWith("/mnt/media_rw/") ||
                        mountPoint.startsWith("/mnt/sdcard")) {
                        // Filter 2: Exclude self and emulated references
                        if (!mountPoint.contains("/self/") && !mountPoint.contains("/emulated/")) {
                            validPaths.add(mountPoint)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return validPaths.map { File(it) }.filter { it.exists() }
    }

    // Helper function to deduce root storage path from an app-specific dir
    // e.g., /storage/ABCD-1234/Android/data/com.app/files -> /storage/ABCD-1234
    private fun getRootFromAppDir(file: File): File {
        val absPath = file.absolutePath
        val androidIndex = absPath.indexOf("/Android")
        if (androidIndex != -1) {
            return File(absPath.substring(0, androidIndex))
        }
        // Fallback: climb until the parent is missing, named "storage" or the filesystem root
        var current = file
        while (true) {
             val parent = current.parentFile
             if (parent == null || parent.name == "storage" || parent.absolutePath == "/") {
                 return current
             }
             current = parent
        }
    }

    /**
     * Capacity is a percentage. The plugged state comes from the sticky ACTION_BATTERY_CHANGED
     * intent, which registerReceiver with a null receiver returns without registering anything. A
     * missing intent gives -1 and counts as not charging. Example: 25% unplugged shows the
     * warning, 25% on USB runs at once, and 30% runs at once.
     */
    private fun checkBatteryAndRun(action: () -> Unit) {
        val ctx = getApplication<Application>().applicationContext
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
        val batLevel = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val plugged = ctx.registerReceiver(null, android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED))?.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, -1) ?: -1

        val isLowBattery = batLevel < 30
        val isNotCharging = (plugged != android.os.BatteryManager.BATTERY_PLUGGED_AC) && 
                            (plugged != android.os.BatteryManager.BATTERY_PLUGGED_USB) && 
                            (plugged != android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS)

        if (isLowBattery && isNotCharging) {
            pendingShredAction = action
            _showBatteryWarning.value = true
        } else {
            action()
        }
    }

    /**
     * Each URI's path is used as a file path, and URIs without one are dropped. If none remain, no
     * intent is sent even though the battery check has already run. Each start gets a fresh random
     * job id. From API 26 it starts as a foreground service.
     */
    fun startShredding(uris: List<Uri>, algorithmId: String = "zerofill") {
        checkBatteryAndRun {
            val context = getApplication<Application>().applicationContext
            val pathStrings = uris.mapNotNull { it.path }.toCollection(ArrayList())
            if (pathStrings.isNotEmpty()) {
                val intent = Intent(context, ShredService::class.java).apply {
                    action = ShredService.ACTION_START_SHRED_FILE
                    putStringArrayListExtra(ShredService.EXTRA_FILE_PATHS, pathStrings)
                    putExtra(ShredService.EXTRA_ALGORITHM_ID, algorithmId)
                    putExtra(ShredService.EXTRA_JOB_ID, java.util.UUID.randomUUID().toString())
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
        }
    }

    /**
     * The dialog opens at once with size 0, and the total is computed on IO and published when the
     * scan finishes.
     */
    fun initiateShreddingSequence(uris: List<Uri>) {
        _showAlgorithmDialog.value = uris
        _shredSelectionSize.value = 0L
        viewModelScope.launch(Dispatchers.IO) {
            val size = calculateTotalSize(uris)
            _shredSelectionSize.value = size
        }
    }

    /**
     * URIs without a path add nothing. Sizes come from the file system, not from a content
     * resolver.
     */
    private fun calculateTotalSize(paths: List<Uri>): Long {
        var total = 0L
        for (uri in paths) {
            val path = uri.path ?: continue
            val file = File(path)
            total += getFileSize(file)
        }
        return total
    }

    /**
     * Recurses into directories and sums file lengths. A missing path or a directory whose listing
     * returns null counts as 0.
     */
    private fun getFileSize(file: File): Long {
        if (!file.exists()) return 0
        if (file.isFile) return file.length()
        var size = 0L
        file.listFiles()?.forEach { child ->
            size += getFileSize(child)
        }
        return size
    }

    /**
     * Does nothing unless the algorithm dialog is open. Otherwise it hands the same URIs to the
     * confirmation dialog along with the chosen id.
     */
    fun onAlgorithmSelected(algorithmId: String) {
        val paths = _showAlgorithmDialog.value
        if (paths != null) {
            _showAlgorithmDialog.value = null
            _showConfirmationDialog.value = paths to algorithmId
        }
    }

    fun cancelShredSequence() {
        _showAlgorithmDialog.value = null
        _showConfirmationDialog.value = null
    }

    /**
     * Clears the confirmation dialog before starting, so a second tap does not find the data
     * again.
     */
    fun onConfirmationProceed() {
        val data = _showConfirmationDialog.value
        if (data != null) {
            val (paths, algoId) = data
            _showConfirmationDialog.value = null
            startShredding(paths, algoId)
        }
    }

    /**
     * Integer division truncates. Example: 1 GiB with 3 passes is 3,221,225,472 / 15,728,640 = 204
     * s, which gives "Includes 3 passes (~3m 24s)". A size of zero or less returns
     * "Calculating...".
     */
    fun calculateEstimation(totalBytes: Long, passes: Int): String {
        if (totalBytes <= 0) return "Calculating..."
        val multiplier = passes.toLong()
        // Assumed average write speed of 15 MiB/s
        val bytesPerSec = 15L * 1024 * 1024 
        val seconds = (totalBytes * multiplier) / bytesPerSec
        val timeStr = if (seconds < 60) "${seconds}s" else if (seconds < 3600) "${seconds / 60}m ${seconds % 60}s" else "${seconds / 3600}h ${(seconds % 3600) / 60}m"
        return "Includes $passes passes (~$timeStr)"
    }

    /**
     * Only the last algorithm id preference is sent, and the pass count is not. The path extra is
     * added only when a path is given.
     */
    fun startWipeFreeSpace(path: String? = null) {
        checkBatteryAndRun {
            val context = getApplication<Application>().applicationContext
            // We need to suspend to get the algo ID
            viewModelScope.launch {
                val algoId = ShredPreferences.getLastAlgorithmId(context).first()
                val intent = Intent(context, ShredService::class.java).apply {
                    action = ShredService.ACTION_START_WIPE_FREE_SPACE
                    putExtra(ShredService.EXTRA_ALGORITHM_ID, algoId)
                    putExtra(ShredService.EXTRA_JOB_ID, java.util.UUID.randomUUID().toString())
                    path?.let { putExtra(ShredService.EXTRA_FILE_PATH, it) }
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
        }
    }

    /**
     * Same flow as startWipeFreeSpace but with the full-storage action.
     */
    fun startWipeFullStorage(path: String? = null) {
        checkBatteryAndRun {
            val context = getApplication<Application>().applicationContext
            viewModelScope.launch {
                val algoId = ShredPreferences.getLastAlgorithmId(context).first()
                val intent = Intent(context, ShredService::class.java).apply {
                    action = ShredService.ACTION_START_WIPE_FULL_STORAGE
                    putExtra(ShredService.EXTRA_ALGORITHM_ID, algoId)
                    putExtra(ShredService.EXTRA_JOB_ID, java.util.UUID.randomUUID().toString())
                    path?.let { putExtra(ShredService.EXTRA_FILE_PATH, it) }
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
        }
    }

    /**
     * The flag is set before the stop intent, so the collector's next non-empty-to-empty change
     * reports a cancel instead of success.
     */
    fun cancelShredding() {
        wasCancelled = true
        val context = getApplication<Application>().applicationContext
        val intent = Intent(context, ShredService::class.java).apply {
            action = ShredService.ACTION_STOP_SERVICE
        }
        context.startService(intent)
    }

    /**
     * Copies the list and publishes the copy. Changing the current list in place would leave the
     * StateFlow's value equal to itself, so collectors would not see the change.
     */
    private fun log(msg: String) {
        val currentLog = _shredLog.value.toMutableList()
        currentLog.add(msg)
        _shredLog.value = currentLog
    }

    /**
     * Example: 3,725,000 ms gives 1 h 2 min 5 s, formatted as "01:02:05". 125,000 ms stays under
     * an hour and gives "02:05".
     */
    private fun formatDuration(ms: Long): String {
        val seconds = ms / 1000
        val min = seconds / 60
        val sec = seconds % 60
        val h = min / 60
        val m = min % 60
        return if (h > 0) {
            String.format("%02d:%02d:%02d", h, m, sec)
        } else {
            String.format("%02d:%02d", min, sec)
        }
    }

    /**
     * Maps a stored id to its algorithm. Only RandomFiller, OneFiller and the ZeroFiller fallback
     * take the pass count. Every other variant ignores it, and any unknown id becomes ZeroFiller.
     */
    private fun resolveAlgorithm(id: String, passes: Int): ShredAlgorithm = when (id) {
        "gutmann" -> ShredAlgorithm.Gutmann
        "random_filler" -> ShredAlgorithm.RandomFiller(passes)
        "one_filler" -> ShredAlgorithm.OneFiller(passes)
        "bsi_2011_vs" -> ShredAlgorithm.Bsi2011Vs
        "us_dod_5220_22m" -> ShredAlgorithm.UsDod5220_22M
        "us_dod_5220_22m_ece" -> ShredAlgorithm.UsDod5220_22MEce
        "ekyou_labs_adf_2025" -> ShredAlgorithm.MelsaVoAdf2025
        "ekyou_labs_extreme" -> ShredAlgorithm.MelsaVoExtreme
        "bruce_schneier" -> ShredAlgorithm.BruceSchneier
        "rcmp_tssit_ops_ii" -> ShredAlgorithm.RcmpTssitOpsIi
        "german_vsitr" -> ShredAlgorithm.GermanVsitr
        "russian_gost_p50739" -> ShredAlgorithm.RussianGostP50739
        "ism_6_2_92" -> ShredAlgorithm.Ism6_2_92
        "nist_800_88" -> ShredAlgorithm.Nist800_88
        "nist_800_88_rev1" -> ShredAlgorithm.Nist800_88_Rev1
        "nato_standard" -> ShredAlgorithm.NatoStandard
        "us_ar380_19" -> ShredAlgorithm.UsAr380_19
        "navso_p5239_26_mfm" -> ShredAlgorithm.NavsoP5239_26_Mfm
        "navso_p5239_26_rll" -> ShredAlgorithm.NavsoP5239_26_Rll
        "csec_itsg_06" -> ShredAlgorithm.CsecItsg06
        "ncsc_tg_025" -> ShredAlgorithm.NcscTg025
        "british_hmg_is5" -> ShredAlgorithm.BritishHmgIs5
        "nzsit_402" -> ShredAlgorithm.Nzsit402
        "us_dod_5220_22_ssd" -> ShredAlgorithm.UsDod5220_22Ssd
        "flash_ssd" -> ShredAlgorithm.FlashSsd
        else -> ShredAlgorithm.ZeroFiller(passes)
    }

    /**
     * Reads the pass preference, because the pass-count variants are multi-pass only when that
     * count is above 1.
     */
    suspend fun isMultiPassAlgorithm(id: String): Boolean {
        val ctx = getApplication<Application>()
        val passes = ShredPreferences.getPassesCount(ctx).first()
        return resolveAlgorithm(id, passes).passPattern.size > 1
    }
}
