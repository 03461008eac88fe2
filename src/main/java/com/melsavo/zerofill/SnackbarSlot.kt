package com.melsavo.zerofill

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

/**
 * Snackbar slot for displaying standard Material snackbar messages.
 */
internal class SnackbarSlot(
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke() {
        // Shows only messages sent through this same SnackbarHostState.
        SnackbarHost(hostState = snackbarHostState)
    }
}
