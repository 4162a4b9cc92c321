/*
 * Clears the peer-typing flag three seconds after it was set, and does nothing when the flag is
 * already false.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun peerTypingReset(peerTyping: MutableState<Boolean>) {
    if (peerTyping.value) {
        delay(3000)
        peerTyping.value = false
    }
}
