/*
 * Draws a pause icon while audio plays and a play icon otherwise, as a composable function object
 * whose accessibility description comes from a string resource chosen by the same flag.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pe.midanex.app.R

internal class AudioPlayIcon(private val isPlaying: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both choices read one fixed flag, so the image and its spoken label always match.
        Icon(
            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = stringResource(
                if (isPlaying) R.string.chat_audio_pause else R.string.chat_audio_play,
            ),
        )
    }
}
