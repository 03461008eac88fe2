/*
 * Keeps the shredding settings in one Preferences DataStore that the process reaches through the
 * Context extension above. Each getter returns a Flow that emits again whenever the stored
 * preferences change, and it fills in a default when the key has never been written. Setters are
 * suspend functions that write a single key inside a DataStore edit.
 */
package com.melsavo.zerofill.shred

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Top-level so the whole process shares one DataStore
internal val Context.shredDataStore: DataStore<Preferences> by preferencesDataStore(name = "shred_prefs")

object ShredPreferences {
    // These strings are the names stored on disk, so renaming one leaves earlier saved values
    // unread and its getter returns the default.
    private val PASSES_COUNT = intPreferencesKey("passes_count")
    private val LAST_ALGO = stringPreferencesKey("last_algorithm_id")
    private val SECURE_ERASE = booleanPreferencesKey("secure_erase_mode")
    private val INCOGNITO_MODE = booleanPreferencesKey("incognito_mode")

    fun getPassesCount(context: Context): Flow<Int> =
        context.shredDataStore.data.map { it[PASSES_COUNT] ?: 1 }

    fun getLastAlgorithmId(context: Context): Flow<String> =
        context.shredDataStore.data.map { it[LAST_ALGO] ?: "zero_filler" }

    fun getSecureEraseMode(context: Context): Flow<Boolean> =
        context.shredDataStore.data.map { it[SECURE_ERASE] ?: true }

    fun getIncognitoMode(context: Context): Flow<Boolean> =
        context.shredDataStore.data.map { it[INCOGNITO_MODE] ?: false }

    suspend fun setPassesCount(context: Context, value: Int) {
        // The setter clamps the value, so 0 is stored as 1 and 50 as 35; the getter does not clamp
        // what it reads.
        context.shredDataStore.edit { it[PASSES_COUNT] = value.coerceIn(1, 35) }
    }

    suspend fun setLastAlgorithmId(context: Context, value: String) {
        context.shredDataStore.edit { it[LAST_ALGO] = value }
    }

    suspend fun setSecureEraseMode(context: Context, value: Boolean) {
        context.shredDataStore.edit { it[SECURE_ERASE] = value }
    }

    suspend fun setIncognitoMode(context: Context, value: Boolean) {
        context.shredDataStore.edit { it[INCOGNITO_MODE] = value }
    }
}
