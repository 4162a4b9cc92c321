/*
 * Closes the chat socket when the Compose effect owning this result is disposed.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

import pe.midanex.app.data.ChatSocket

internal class ChatSocketDisposable(
    private val socket: ChatSocket,
) : DisposableEffectResult {
    override fun dispose() {
        socket.close()
    }
}
