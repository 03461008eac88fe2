/*
 * Stores an app PIN, plus a security question and its answer, as strings in a Preferences
 * DataStore reached through the pinDataStore extension on Context. Readers either return a Flow
 * that re-emits on each change or suspend for the first snapshot. Writers suspend inside edit.
 */
package com.melsavo.zerofill.security

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore

object PinPreferences {
    private val PIN_KEY = stringPreferencesKey("app_pin")

    /**
     * Emits null while no PIN is stored, and emits again after every setPin or clearPin.
     */
    fun getPin(context: Context): Flow<String?> {
        return context.pinDataStore.data.map { preferences ->
            preferences[PIN_KEY]
        }
    }

    suspend fun setPin(context: Context, pin: String) {
        context.pinDataStore.edit { preferences ->
            preferences[PIN_KEY] = pin
        }
    }

    suspend fun clearPin(context: Context) {
        context.pinDataStore.edit { preferences ->
            preferences.remove(PIN_KEY)
        }
    }

    // ─── Security Question ────────────────────────────────────────────────────

    private val SEC_QUESTION_KEY = stringPreferencesKey("sec_question")
    private val SEC_ANSWER_KEY = stringPreferencesKey("sec_answer")

    fun getSecurityQuestion(context: Context): Flow<String?> =
        context.pinDataStore.data.map { it[SEC_QUESTION_KEY] }

    suspend fun getSecurityAnswer(context: Context): String? =
        context.pinDataStore.data.map { it[SEC_ANSWER_KEY] }.firstOrNull()

    /**
     * Returns false when no answer is stored. Otherwise both sides are trimmed and compared
     * without case, so " Paris" matches "paris".
     */
    suspend fun verifySecurityAnswer(context: Context, answer: String): Boolean {
        val stored = context.pinDataStore.data.map { it[SEC_ANSWER_KEY] }.firstOrNull() ?: return false
        return stored.trim().equals(answer.trim(), ignoreCase = true)
    }

    /**
     * Both values are trimmed and written in one edit, so question and answer always change
     * together.
     */
    suspend fun setSecurityQuestion(context: Context, question: String, answer: String) {
        context.pinDataStore.edit { prefs ->
            prefs[SEC_QUESTION_KEY] = question.trim()
            prefs[SEC_ANSWER_KEY] = answer.trim()
        }
    }
}

/**
 * The delegate yields a single DataStore per process for the "security_prefs" file.
 */
internal val Context.pinDataStore: DataStore<Preferences> by preferencesDataStore(name = "security_prefs")
