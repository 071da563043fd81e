/*
 * Draws the recognise button's row: a 16 dp white spinner and an 8 dp gap before the label while
 * the shared isRecognizing state is true, and just the label otherwise. The state is read inside
 * the lambda, so the button recomposes when recognition starts or ends.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.R

// Content of the recognise button; shows a spinner while recognition runs.
internal class BoothIdentifyDialogRecogniseButtonContent(private val isRecognizing: MutableState<Boolean>) {

    val content: @Composable RowScope.() -> Unit = {
        if (isRecognizing.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            // The spacer sits inside the condition, so the label has no leading gap when idle.
            Spacer(Modifier.width(8.dp))
        }
        Text(text = stringResource(R.string.wl_set_id_recognise))
    }
}
