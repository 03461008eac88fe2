/*
 * Plain text labels for the algorithm dialog's buttons: a grey CANCEL and a bold cyan CONFIRM.
 */
package com.melsavo.zerofill.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.TextGray

@Composable
fun DismissLabel() {
    Text(text = "CANCEL", color = TextGray)
}

/**
 * Bold cyan sets the confirming action apart from the grey cancel.
 */
@Composable
fun ConfirmLabel() {
    Text(text = "CONFIRM", color = CyanNeon, fontWeight = FontWeight.Bold)
}
