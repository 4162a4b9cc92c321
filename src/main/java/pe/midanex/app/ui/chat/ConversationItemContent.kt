/*
 * Renders one row of the conversation's lazy message list: an optional date separator, an optional
 * unread separator, then a MessageBubble. Screen state is shared through the MutableState fields,
 * which the row reads and also hands to handler objects that MessageBubble calls for audio,
 * images, reply scrolling, actions and retries. Each handler is built once per set of remember
 * keys, so it keeps the state holders themselves rather than copies of their values.
 */
package pe.midanex.app.ui.chat

import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

internal class ConversationItemContent(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val repository: AuthRepository,
    private val conversation: ChatConversationDto,
    private val audioPlayError: String,
    private val onNotice: (String) -> Unit,
    private val cache: ChatCache,
    private val items: List<ChatMessageDto>,
    private val firstUnreadIdDelegate: MutableState<String?>,
    private val playingIdDelegate: MutableState<String?>,
    private val playerDelegate: MutableState<MediaPlayer?>,
    private val viewerImageIdDelegate: MutableState<String?>,
    private val messagesDelegate: MutableState<List<ChatMessageDto>>,
    private val hasMoreDelegate: MutableState<Boolean>,
    private val actionTargetDelegate: MutableState<ChatMessageDto?>,
    private val sendingDelegate: MutableState<Boolean>,
) {
    /**
     * Called for each lazy list item with that row's index, which must be a valid position in
     * items.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val message = items[index]
        // The first row always gets a date separator. Later rows get one only when dateKey of this
        // message differs from dateKey of the entry at index - 1 in the current messages list.
        if (index == 0 || dateKey(message.createdAt) != dateKey(messagesDelegate.value[index - 1].createdAt)) {
            DateSeparator(message.createdAt)
        }
        if (message.id == firstUnreadIdDelegate.value) {
            UnreadSeparator()
        }
        // A bubble shows active audio only when its id equals the single stored playing id.
        val audioActive = playingIdDelegate.value == message.id
        val onPlayAudio = remember(onNotice, audioPlayError) {
            ToggleAudioHandler(onNotice, audioPlayError, playingIdDelegate, playerDelegate)
        }
        val onOpenImage = remember { ViewerImageHandler(viewerImageIdDelegate) }
        // The quoted message is looked up among the loaded messages. This is null when there is no
        // reply or when the quoted message is not loaded.
        val replyTarget = message.replyToId?.let { qid ->
            messagesDelegate.value.firstOrNull { it.id == qid }
        }
        val onLoadMore = remember(scope, listState) {
            ReplyScrollHandler(scope, messagesDelegate, listState, hasMoreDelegate)
        }
        val onOpenActions = remember { ActionTargetHandler(actionTargetDelegate) }
        // Rebuilt only when one of these keys changes. The sending flag and the message list are
        // passed as state holders.
        val onSendReply = remember(scope, repository, conversation, cache, onNotice) {
            RetryHandler(scope, sendingDelegate, messagesDelegate, repository, conversation, cache, onNotice)
        }
        MessageBubble(
            message = message,
            audioActive = audioActive,
            onPlayAudio = onPlayAudio,
            onOpenImage = onOpenImage,
            replyTarget = replyTarget,
            onLoadMore = onLoadMore,
            onOpenActions = onOpenActions,
            onSendReply = onSendReply,
            isGroup = conversation.kind == "group",
        )
    }
}
