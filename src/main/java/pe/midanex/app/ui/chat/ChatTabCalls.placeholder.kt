package pe.midanex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.StatusViewDto

// PLACEHOLDER (calls area): the calls of the chats tab (call state, pollers, group-call invite and
// waiting room, the call overlay, the socket loop that also feeds status events); returns what the
// open conversation's top bar and menu use. The calls helper writes the real one.
@Composable
internal fun ChatTabCalls(
    repository: AuthRepository,
    selected: MutableState<ChatConversationDto?>,
    notice: MutableState<String?>,
    statusFeed: MutableState<StatusFeedDto?>,
    statusViewsFor: MutableState<String?>,
    statusViews: MutableState<List<StatusViewDto>>,
): CallUiOptions = CallUiOptions(false, false, {}, {}, {})
