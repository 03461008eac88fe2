/*
 * Turns incognito mode off by storing false in the shred preferences.
 */
package com.melsavo.zerofill.ui.settings

import android.content.Context

import com.melsavo.zerofill.shred.ShredPreferences

suspend fun disableIncognito(context: Context) {
    ShredPreferences.setIncognitoMode(context, false)
}
