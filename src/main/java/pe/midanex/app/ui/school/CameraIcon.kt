/*
 * Draws the white camera control icon, choosing the on or off glyph and its Spanish accessibility
 * label from the shared cameraOn state that CameraToggle flips.
 */
package pe.midanex.app.ui.school

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class CameraIcon(private val cameraOn: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading cameraOn.value here makes the icon recompose whenever that state changes.
        Icon(
            if (cameraOn.value) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
            contentDescription = if (cameraOn.value) "Apagar cámara" else "Encender cámara",
            tint = Color.White
        )
    }
}
