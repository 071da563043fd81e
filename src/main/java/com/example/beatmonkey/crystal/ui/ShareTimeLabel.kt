/*
 * A bold 14sp Dutch label offering to share from this moment, with the already formatted time in
 * parentheses; it can only be called inside a Row.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ShareTimeLabel(timeStr: String) {
    Text("Vanaf dit moment ($timeStr)", fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
