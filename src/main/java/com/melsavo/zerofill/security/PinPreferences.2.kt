package com.melsavo.zerofill.security

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process; the name must differ from shred_prefs.
 */
internal val Context.pinDataStore: DataStore<Preferences> by preferencesDataStore(name = "security_prefs")
