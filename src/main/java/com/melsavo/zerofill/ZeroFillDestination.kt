/*
 * Four fixed destination constants, compared by identity and usable in exhaustive when
 * expressions.
 */
package com.melsavo.zerofill

enum class ZeroFillDestination {
    HOME,
    SETTINGS,
    FILE_EXPLORER,
    ABOUT
}
