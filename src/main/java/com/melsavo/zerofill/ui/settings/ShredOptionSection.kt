package com.melsavo.zerofill.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** The filler rows (zero, one, random), built with the current pass count. */
@Composable
fun LazyItemScope.ShredOptionSection(
    selectedId: MutableState<String>,
    passesCount: State<Int>,
) {
    ZeroFillerItem(selectedId, passesCount)(this)
    OneFillerItem(selectedId, passesCount)(this)
    RandomFillerItem(selectedId, passesCount)(this)
}
