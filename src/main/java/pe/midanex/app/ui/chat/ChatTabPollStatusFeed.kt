/*
 * Runs a loop tied to the scope's active state and writes each successful status feed result into
 * Compose state.
 */
package pe.midanex.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.StatusFeedDto

internal suspend fun pollChatStatusFeed(
    scope: CoroutineScope,
    repository: AuthRepository,
    selected: androidx.compose.runtime.MutableState<ChatConversationDto?>,
    statusFeed: androidx.compose.runtime.MutableState<StatusFeedDto?>,
) {
    // Refresh the status feed every 30 seconds while no conversation is open.
    while (scope.isActive) {
        // Because the wait comes first, the first fetch happens 30 seconds after polling starts.
        delay(30_000L)
        if (selected.value == null) {
            // A failed fetch keeps the previous feed.
            runCatching { repository.statusFeed() }.onSuccess { statusFeed.value = it }
        }
    }
}
