/*
 * Draws the white microphone icon, showing MicOff while muted is true. The Spanish label names the
 * action a tap would take, so while muted it offers to turn the microphone on.
 */
package pe.midanex.app.ui.school

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class MicIcon(private val muted: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading muted.value here makes the icon recompose whenever that state changes.
        Icon(
            if (muted.value) Icons.Filled.MicOff else Icons.Filled.Mic,
            contentDescription = if (muted.value) "Activar micrófono" else "Silenciar micrófono",
            tint = Color.White
        )
    }
}
