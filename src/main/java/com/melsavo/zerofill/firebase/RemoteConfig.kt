package com.melsavo.zerofill.firebase

import android.util.Log

import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings

import kotlinx.coroutines.tasks.await

/**
 * RemoteConfig – thin wrapper around Firebase Remote Config for the ZeroFill app.
 *
 * Parameters (all optional with in-code defaults so the app works before first fetch):
 *
 *   ads_enabled          (Boolean, default: true)
 *     → switch for showing ads
 *
 *   latest_version_name  (String,  default: "")
 *     → human-readable published version name
 *
 *   available_version_code (Long,  default: 0)
 *     → machine-comparable published version code
 */
object RemoteConfig {

    private const val TAG = "RemoteConfig"

    /**
     * Keys must match the getters' keys exactly. These values are what the getters return before
     * the first fetch or after a failed one. available_version_code is a Long to suit getLong.
     */
    private val DEFAULTS: Map<String, Any> = mapOf(
        "ads_enabled"            to true,
        "latest_version_name"    to "",
        "available_version_code" to 0L,
    )

    /**
     * Configures defaults + settings, then fetches and activates.
     *
     * A failed fetch is only logged – defaults stay active.
     */
    suspend fun initAndFetch(isDebug: Boolean = false) {
        val remoteConfig = Firebase.remoteConfig
        remoteConfig.setDefaultsAsync(DEFAULTS)

        // Settings are awaited before fetching so the fetch uses this interval. With 3600s, a
        // fetch within an hour of the last one returns cached values.
        remoteConfig.setConfigSettingsAsync(
            remoteConfigSettings {
                // In debug: 0s = no throttling (check every launch)
                // Otherwise: 1 hour
                minimumFetchIntervalInSeconds = if (isDebug) 0L else 3_600L
            }
        ).await()

        // Only fetch and activate are caught. A failure while applying settings above reaches the
        // caller.
        try {
            remoteConfig.fetchAndActivate().await()
        } catch (t: Throwable) {
            // App keeps working on defaults
            Log.w(TAG, "fetchAndActivate failed: ${t.message}")
        }
    }

    /**
     * Returns whether ads should be shown this session.
     * Default is `true`; flip the flag in Firebase Console to turn off.
     */
    fun adsEnabled(default: Boolean = true): Boolean =
        Firebase.remoteConfig.getBoolean("ads_enabled")

    /**
     * Returns the latest published version name,
     * or "" if not set / not yet fetched.
     */
    fun latestVersionName(): String =
        Firebase.remoteConfig.getString("latest_version_name")

    /**
     * Returns the latest published version code as an Int,
     * clamped to [0, Int.MAX_VALUE].
     */
    fun availableVersionCode(): Int =
        Firebase.remoteConfig
            .getLong("available_version_code")
            .coerceIn(0L, Int.MAX_VALUE.toLong())
            .toInt()
}
