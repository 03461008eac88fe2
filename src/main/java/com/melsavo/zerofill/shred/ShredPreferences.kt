package com.melsavo.zerofill.shred

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Top-level so the whole process shares one DataStore
internal val Context.shredDataStore: DataStore<Preferences> by preferencesDataStore(name = "shred_prefs")
