package pe.midanex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.StatusViewDto

// PLACEHOLDER (groups area): the statuses at the top of the chat list (strip, composer, viewer and
// their dialogs). ChatTab loads statusFeed with its lists; the groups helper writes the real one.
@Composable
internal fun StatusSection(
    repository: AuthRepository,
    statusFeed: MutableState<StatusFeedDto?>,
    statusViewsFor: MutableState<String?>,
    statusViews: MutableState<List<StatusViewDto>>,
    notice: MutableState<String?>,
) {
}
