/*
 * Defines four fixed PIN states; other code decides which one is current.
 */
package com.melsavo.zerofill.ui.security

enum class PinStep { UNLOCK, ENTER_NEW, CONFIRM_NEW, SETUP_SECURITY }
