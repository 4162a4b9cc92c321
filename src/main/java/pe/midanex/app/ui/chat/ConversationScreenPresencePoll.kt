/*
 * Keeps the peer's presence up to date for a direct conversation by asking the repository in an
 * endless loop with a wait between calls. It runs until its coroutine is cancelled.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatPresenceDto

// Polls the peer's presence every 30 seconds for direct conversations; failures are ignored.
internal suspend fun conversationScreenPresencePoll(conversation: ChatConversationDto, repository: AuthRepository, presence: MutableState<ChatPresenceDto?>): Unit {
    // Any other kind returns at once and leaves presence untouched.
    if (conversation.kind == "direct") {
        while (true) {
            // A failed call is dropped and the last known presence stays. Cancellation still ends
            // the loop, because delay throws.
            val runCatching: Result<ChatPresenceDto?> = runCatching({
                repository.chatPresence(conversation.peer.id)
            })
            if (runCatching.isSuccess) {
                presence.value = runCatching.getOrThrow()
            }
            // 30000 ms is 30 seconds.
            delay(30000L)
        }
    }
}
