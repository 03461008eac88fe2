// Stand-in for Firebase Remote Config, which no registry reached here serves. Defaults live in
// memory; with no Remote Config server here, a fetch fails and the defaults stay. Its tasks
// come from the real play-services-tasks package.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

class FirebaseRemoteConfigException(message: String) : Exception(message)

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43_200L
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfig internal constructor() {
    private val defaults = mutableMapOf<String, Any>()
    var settings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setDefaultsAsync(values: Map<String, Any>): Task<Void?> {
        synchronized(this) { defaults.clear(); defaults.putAll(values) }
        return Tasks.forResult(null)
    }

    fun setConfigSettingsAsync(value: FirebaseRemoteConfigSettings): Task<Void?> {
        settings = value
        return Tasks.forResult(null)
    }

    /** There is no Remote Config server to reach here, so the fetch fails and nothing is activated. */
    fun fetchAndActivate(): Task<Boolean> =
        Tasks.forException(FirebaseRemoteConfigException("Remote Config server unreachable"))

    private fun value(key: String): Any? = synchronized(this) { defaults[key] }

    fun getBoolean(key: String): Boolean = when (val v = value(key)) {
        is Boolean -> v
        else -> false
    }

    fun getString(key: String): String = value(key)?.toString() ?: ""

    fun getLong(key: String): Long = when (val v = value(key)) {
        is Number -> v.toLong()
        else -> 0L
    }

    internal companion object {
        val instance = FirebaseRemoteConfig()
    }
}

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()
