/*
 * Runs file shredding and storage wiping as a foreground service, driven by start intents whose
 * action picks the kind of job. Each command launches one coroutine on a shared IO scope,
 * registered in activeJobs under its job id, and mirrors its progress into companion-level state
 * flows that screens can observe without binding. Progress callbacks rebuild the ongoing
 * notification from the combined state of all jobs. When the last job ends on its own, removeJob
 * posts a completed or failed notice and stops the service, and a stop command cancels every job
 * and suppresses that notice.
 */
package com.melsavo.zerofill.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.melsavo.zerofill.MainActivity
import com.melsavo.zerofill.R
import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.shred.ShredPreferences
import com.melsavo.zerofill.shred.ShredderEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Background service for performing long-running shredding and wiping operations.
 * Integrates with Foreground Service to remain active and shows system notification progress.
 */
class ShredService : Service() {

    /**
     * SupervisorJob keeps one failed job from cancelling its siblings; the scope is cancelled in
     * onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by job id and written from several IO threads; an empty map means no run is in
     * progress, which removeJob and onStartCommand both test.
     */
    private val activeJobs = java.util.concurrent.ConcurrentHashMap<String, Job>()
    /**
     * Set by stopAllJobs so the finally blocks of cancelled jobs do not post a completion notice
     * or stop the service again; every new command resets it.
     */
    private var isStopping = false

    companion object {
        const val ACTION_START_SHRED_FILE = "START_SHRED_FILE"
        const val ACTION_START_WIPE_FREE_SPACE = "START_WIPE_FREE_SPACE"
        const val ACTION_START_WIPE_FULL_STORAGE = "START_WIPE_FULL_STORAGE"
        const val ACTION_STOP_SERVICE = "STOP_SERVICE"

        /**
         * For shredding, EXTRA_FILE_PATHS wins over EXTRA_FILE_PATH; for the two wipe actions
         * EXTRA_FILE_PATH names the directory whose storage is wiped.
         */
        const val EXTRA_JOB_ID = "JOB_ID"
        const val EXTRA_FILE_PATH = "FILE_PATH"
        const val EXTRA_FILE_PATHS = "FILE_PATHS"
        const val EXTRA_ALGORITHM_ID = "ALGORITHM_ID"

        const val CHANNEL_ID = "shred_channel"
        /**
         * Id 1 is the ongoing foreground notification; completion and cancel notices use id 2, so
         * they survive when the foreground one is removed.
         */
        const val NOTIFICATION_ID = 1

        // Observable status for active jobs
        data class JobState(val id: String, val type: String, val progress: ShredderEngine.ShredProgress?)
        
        /**
         * Held in the companion, so the state outlives a service instance and is shared by any
         * instance.
         */
        private val _activeJobStates = MutableStateFlow<List<JobState>>(emptyList())
        val activeJobStates: StateFlow<List<JobState>> = _activeJobStates.asStateFlow()

        // Observable status of whether any shredding job is running
        private val _isShredding = MutableStateFlow(false)
        /**
         * Set true by each start method, set false only in stopService and onDestroy.
         */
        val isShredding: StateFlow<Boolean> = _isShredding.asStateFlow()

        /**
         * Set when a job fails, so the end of the run is reported as a failure; cleared when a
         * command arrives with no job running.
         */
        @Volatile var lastRunFailed = false
            private set
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * A null intent has a null action, so no branch runs and nothing starts; START_NOT_STICKY
     * means the system does not restart the service with a null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isStopping = false
        // Cleared only while idle, so a failure earlier in a run that is still going keeps the
        // final notice as a failure.
        if (activeJobs.isEmpty()) lastRunFailed = false
        val jobId = intent?.getStringExtra(EXTRA_JOB_ID) ?: java.util.UUID.randomUUID().toString()
        val algoId = intent?.getStringExtra(EXTRA_ALGORITHM_ID) ?: "us_dod_5220_22m"
        
        when (intent?.action) {
            ACTION_START_SHRED_FILE -> {
                val paths = intent.getStringArrayListExtra(EXTRA_FILE_PATHS)
                // If neither extra is present, no job starts and no state is recorded.
                if (paths != null) {
                    startShreddingFiles(jobId, paths, algoId)
                } else {
                    intent.getStringExtra(EXTRA_FILE_PATH)?.let {
                        startShreddingFiles(jobId, listOf(it), algoId)
                    }
                }
            }
            ACTION_START_WIPE_FREE_SPACE -> {
                val path = intent.getStringExtra(EXTRA_FILE_PATH)
                startWipeFreeSpace(jobId, algoId, path)
            }
            ACTION_START_WIPE_FULL_STORAGE -> {
                val path = intent.getStringExtra(EXTRA_FILE_PATH)
                startWipeFullStorage(jobId, algoId, path)
            }
            ACTION_STOP_SERVICE -> {
                stopAllJobs()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /** Filler ids take the stored passes count; any other id is looked up in the standard list. */
    private suspend fun resolveAlgorithm(algoId: String): ShredAlgorithm {
        // first() reads the stored passes count once, at job start; later changes do not affect a
        // running job.
        val passes = ShredPreferences.getPassesCount(applicationContext).first()
        // For example, "zero_filler" with 3 stored passes gives ZeroFiller(3), while an id not in
        // standardAlgorithms falls back to UsDod5220_22M.
        return when (algoId) {
            "zero_filler" -> ShredAlgorithm.ZeroFiller(passes)
            "one_filler" -> ShredAlgorithm.OneFiller(passes)
            "random_filler" -> ShredAlgorithm.RandomFiller(passes)
            else -> ShredAlgorithm.standardAlgorithms.find { it.id == algoId } ?: ShredAlgorithm.UsDod5220_22M
        }
    }

    private fun startShreddingFiles(jobId: String, filePaths: List<String>, algoId: String) {
        // The null progress makes the notification show "Starting..." until the first callback
        // arrives.
        updateJobState(jobId, "Shredding Files", null)
        _isShredding.value = true
        // Calls startForeground, which promotes the service before any work begins.
        updateNotification()

        // Started only once registered, so a job that ends at once still finds itself in activeJobs.
        val job = serviceScope.launch(start = CoroutineStart.LAZY) {
            try {
                val algorithm = resolveAlgorithm(algoId)

                // Files are shredded one after another; a file that fails sets the flag but does
                // not stop the rest of the batch.
                filePaths.forEachIndexed { index, path ->
                    val uri = android.net.Uri.fromFile(java.io.File(path))
                    val shredded = ShredderEngine.shredUri(applicationContext, uri, algorithm) { progress ->
                        // Wrap the progress with the current file index in the batch
                        val wrappedProgress = progress.copy(
                            currentFile = "Item ${index + 1}/${filePaths.size}: ${progress.currentFile}"
                        )
                        // For index 1 of a three-file batch and currentFile "a.jpg", the label
                        // becomes "Item 2/3: a.jpg".
                        updateJobState(jobId, "Shredding Files", wrappedProgress)
                        updateNotification()
                    }
                    if (!shredded) lastRunFailed = true
                }
            } catch (e: Exception) {
                // A CancellationException from stopAllJobs is also an Exception, so if thrown here
                // it also sets the flag; the next command received while idle clears it.
                e.printStackTrace()
                lastRunFailed = true
            } finally {
                // Runs on success, failure and cancellation alike, so every job leaves the map and
                // the state list.
                removeJob(jobId)
            }
        }
        activeJobs[jobId] = job
        // Only now may the coroutine run, after the map entry exists for removeJob to find.
        job.start()
    }

    private fun startWipeFreeSpace(jobId: String, algoId: String, dirPath: String?) {
        updateJobState(jobId, "Wiping Free Space", null)
        _isShredding.value = true
        updateNotification()

        // Started only once registered, so a job that ends at once still finds itself in activeJobs.
        val job = serviceScope.launch(start = CoroutineStart.LAZY) {
            try {
                val algorithm = resolveAlgorithm(algoId)
                
                // With no path given, the primary external storage directory is wiped.
                val mountDir = if (dirPath != null) {
                    java.io.File(dirPath)
                } else {
                    android.os.Environment.getExternalStorageDirectory()
                }

                val wiped = ShredderEngine.wipeFreeSpace(applicationContext, mountDir, algorithm) { progress ->
                    updateJobState(jobId, "Wiping Free Space", progress)
                    updateNotification()
                }
                if (!wiped) lastRunFailed = true
            } catch (e: Exception) {
                e.printStackTrace()
                lastRunFailed = true
            } finally {
                removeJob(jobId)
            }
        }
        activeJobs[jobId] = job
        job.start()
    }

    /**
     * Same flow as startWipeFreeSpace, but delegates to wipeFullStorage and labels the job "Wiping
     * Full Storage".
     */
    private fun startWipeFullStorage(jobId: String, algoId: String, dirPath: String?) {
        updateJobState(jobId, "Wiping Full Storage", null)
        _isShredding.value = true
        updateNotification()

        // Started only once registered, so a job that ends at once still finds itself in activeJobs.
        val job = serviceScope.launch(start = CoroutineStart.LAZY) {
            try {
                val algorithm = resolveAlgorithm(algoId)

                val mountDir = if (dirPath != null) {
                    java.io.File(dirPath)
                } else {
                    android.os.Environment.getExternalStorageDirectory()
                }

                val wiped = ShredderEngine.wipeFullStorage(applicationContext, mountDir, algorithm) { progress ->
                    updateJobState(jobId, "Wiping Full Storage", progress)
                    updateNotification()
                }
                if (!wiped) lastRunFailed = true
            } catch (e: Exception) {
                e.printStackTrace()
                lastRunFailed = true
            } finally {
                removeJob(jobId)
            }
        }
        activeJobs[jobId] = job
        job.start()
    }

    /**
     * A fresh list is assigned so StateFlow sees a new value; a list equal to the current one
     * emits nothing. Synchronized with removeJob, since jobs on different IO threads update the
     * list at once.
     */
    @Synchronized
    private fun updateJobState(id: String, type: String, progress: ShredderEngine.ShredProgress?) {
        val currentList = _activeJobStates.value.toMutableList()
        val index = currentList.indexOfFirst { it.id == id }
        // An existing id keeps its position in the list; a new id is appended, so the order is the
        // order in which jobs started.
        if (index != -1) {
            currentList[index] = JobState(id, type, progress)
        } else {
            currentList.add(JobState(id, type, progress))
        }
        _activeJobStates.value = currentList
    }

    @Synchronized
    private fun removeJob(id: String) {
        // Also reached from a cancelled job's finally block; after stopAllJobs has already cleared
        // the map, the remove finds nothing and isStopping blocks the completion path.
        activeJobs.remove(id)
        val currentList = _activeJobStates.value.toMutableList()
        currentList.removeAll { it.id == id }
        _activeJobStates.value = currentList

        // Only the last job to finish ends the run; any earlier one just refreshes the combined
        // notification.
        if (activeJobs.isEmpty()) {
            if (!isStopping) {
                sendCompletionNotification()
                stopService()
            }
        } else {
            updateNotification()
        }
    }

    /**
     * Title and text follow lastRunFailed, so one failed file anywhere in the run reports the
     * whole run as failed.
     */
    private fun sendCompletionNotification() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(if (lastRunFailed) "Shredding Failed" else "Shredding Completed")
            .setContentText(if (lastRunFailed) "Some target files could not be erased." else "Target files have been permanently erased.")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(2, notification) // Separate ID from the ongoing foreground notification
    }

    @Synchronized
    private fun stopAllJobs() {
        // Set before cancelling, so the finally blocks that run after the cancel see it.
        isStopping = true
        if (activeJobs.isNotEmpty()) {
            sendCancelledNotification()
        }
        activeJobs.values.forEach { it.cancel() }
        activeJobs.clear()
        // _isShredding is left for onDestroy, which follows the stopSelf in the stop action.
        _activeJobStates.value = emptyList()
    }

    /**
     * Shares id 2 with the completion notice, so it replaces any earlier completion notice still
     * shown.
     */
    private fun sendCancelledNotification() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Shredding Cancelled")
            .setContentText("Operation stopped by user.")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(2, notification)
    }

    private fun stopService() {
        _isShredding.value = false
        // STOP_FOREGROUND_REMOVE exists from API 24; older versions use the boolean overload,
        // where true also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        stopSelf()
    }

    private fun createNotificationChannel() {
        // Notification channels exist from API 26; IMPORTANCE_LOW shows the notice without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Shredding Operations",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    private fun updateNotification() {
        val states = _activeJobStates.value
        // With no jobs there is nothing to show, so no foreground notification is posted.
        if (states.isEmpty()) return

        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE stops other apps from
        // altering the intent.
        val pendingIntent: PendingIntent = Intent(this, MainActivity::class.java).let { notificationIntent ->
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        }

        val title = if (states.size == 1) "Shredding in Progress" else "${states.size} Shredding Jobs Active"
        val text = if (states.size == 1) {
            val state = states.first()
            // For a job on pass 2 of 3 of "a.jpg", the text reads "a.jpg (2/3)".
            state.progress?.let { "${it.currentFile} (${it.currentPass}/${it.totalPasses})" } ?: "Starting..."
        } else {
            "${states.size} operations running in background"
        }

        // Average progress percentage across all jobs
        val avgProgress = states.map { it.progress?.progressPercent ?: 0f }.average().toFloat()

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setProgress(100, (avgProgress * 100).toInt(), false)
            .setOngoing(true)
            .build()

        // Each call with the same id replaces the shown notification and keeps the service in the
        // foreground.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Binding is not supported; callers start it with intents and observe the companion flows.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope cancels any running job, whose finally block then calls removeJob.
        serviceScope.cancel()
        _isShredding.value = false
    }
}
