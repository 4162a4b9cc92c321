/*
 * Forwards a tapped message to conversationScreenToggleAudio, together with the shared playing id
 * and player state and the error text used for notices.
 */
package pe.midanex.app.ui.chat

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import pe.midanex.app.data.ChatMessageDto

internal class ToggleAudioHandler(
  private val onNotice: (String) -> Unit,
  private val audioPlayError: String,
  private val playingId: MutableState<String?>,
  private val player: MutableState<MediaPlayer?>,
) : (ChatMessageDto) -> Unit {
  override fun invoke(message: ChatMessageDto) = conversationScreenToggleAudio(onNotice, audioPlayError, playingId, player, message)
}
