/*
 * Cleans up voice-recording state when its Compose effect is disposed: releases the recorder and
 * player and deletes the recording file.
 */
package pe.midanex.app.ui.chat

import android.media.MediaPlayer
import android.media.MediaRecorder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import java.io.File

internal class RecordingDisposable(
    private val scope: DisposableEffectScope,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordingFile: MutableState<File?>,
    private val player: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching keeps a failed release from skipping the file deletion and player release.
        runCatching { recorder.value?.release() }
        recordingFile.value?.delete()
        runCatching { player.value?.release() }
    }
}
