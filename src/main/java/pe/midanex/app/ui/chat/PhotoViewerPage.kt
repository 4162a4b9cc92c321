/*
 * Draws one page of a swipeable photo viewer by looking up the message at the page index and
 * showing its media URL as a zoomable photo. Every page shares one zoom flag, and only the visible
 * page may write it, so neighbouring pages cannot overwrite it.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pe.midanex.app.data.ChatMessageDto

internal class PhotoViewerPage(
    private val images: List<ChatMessageDto>,
    private val pagerState: PagerState,
    private val zoomedState: MutableState<Boolean>,
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(pagerScope: PagerScope, index: Int) {
        // The index must lie within images, or the lookup throws.
        val mediaUrl = images[index].mediaUrl
        // A message without a media URL leaves its page empty.
        if (mediaUrl != null) {
            // The callback reads the current page only when it is called, so it stays correct
            // after swipes.
            val onZoomChange = remember(index, pagerState) {
                { isZoomed: Boolean ->
                    // Only the page currently shown may change the shared zoom state
                    if (index == pagerState.currentPage) {
                        zoomedState.value = isZoomed
                    }
                }
            }
            ZoomablePhoto(mediaUrl, onZoomChange)
        }
    }
}
