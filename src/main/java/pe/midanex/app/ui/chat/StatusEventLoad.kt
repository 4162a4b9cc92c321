/*
 * After a socket status event, reloads status data: the feed is always refetched, and views are
 * refetched only for a status_viewed event while statusViewsFor holds an id.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatEventDto
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.StatusViewDto

internal suspend fun statusEventLoad(
    event: ChatEventDto,
    repository: AuthRepository,
    statusFeed: MutableState<StatusFeedDto?>,
    statusViewsFor: MutableState<String?>,
    statusViews: MutableState<List<StatusViewDto>>,
) {
    // A failed fetch keeps the previous feed.
    runCatching { repository.statusFeed() }.onSuccess { statusFeed.value = it }

    // When this is null, no status is tracked for views, so nothing more is loaded.
    val viewsFor = statusViewsFor.value ?: return

    if (event.type == "status_viewed") {

        runCatching { repository.statusViews(viewsFor) }.onSuccess { views ->

            statusViews.value = views
        }
    }
}
