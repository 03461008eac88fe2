package com.melsavo.zerofill.ui.settings

import android.content.Context

import com.melsavo.zerofill.shred.ShredPreferences

/**
 * Disable Secure Erase mode in the shred preferences.
 */
suspend fun disableSecureErase(context: Context) {
    // Clears only this flag; incognito mode stays as is unless disableIncognito runs.
    ShredPreferences.setSecureEraseMode(context, false)
}
