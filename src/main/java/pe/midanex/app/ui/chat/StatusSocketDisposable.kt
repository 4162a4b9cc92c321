/*
 * Closes the status socket when the Compose disposable effect that returns this object is
 * disposed.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import pe.midanex.app.data.ChatSocket

class StatusSocketDisposable(
  private val statusSocket: ChatSocket,
) : DisposableEffectResult {
  override fun dispose() {
    statusSocket.close()
  }
}
