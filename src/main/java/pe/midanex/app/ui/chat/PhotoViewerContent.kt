/*
 * Draws a full-screen black photo viewer: a horizontal pager over the chat's image messages,
 * topped by a bar with close, a page counter, save and share. The caller owns the pager state and
 * the zoom flag and passes both on to each PhotoViewerPage. So when a page sets zoomed, swiping
 * stops here until it is cleared. Save and share act on current, not on the pager's page, and do
 * nothing when current is null.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pe.midanex.app.R
import pe.midanex.app.data.ChatMessageDto

internal class PhotoViewerContent(
    private val pagerState: PagerState,
    private val zoomed: MutableState<Boolean>,
    private val images: List<ChatMessageDto>,
    private val onClose: () -> Unit,
    private val current: ChatMessageDto?,
    private val onSave: (ChatMessageDto) -> Unit,
    private val onShare: (ChatMessageDto) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // TopStart is only the Box default; the bar overrides it with TopCenter.
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            // Pager. Mientras la foto mostrada esté con zoom, el pager no se desliza
            // con el dedo; con zoom 1× el pager recupera el barrido.
            HorizontalPager(
                pagerState,
                Modifier.fillMaxSize(),
                userScrollEnabled = !zoomed.value,
            ) { p ->
                PhotoViewerPage(images, pagerState, zoomed)(this, p)
            }

            // Placed after the pager in the Box, so the bar is drawn over the photos and gets
            // touches in that strip first.
            Row(
                Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClose) { Icon(Icons.Outlined.Close, "Cerrar", tint = Color.White) }
                // The counter is one-based: page index 0 of 5 images passes 1 and 5 to
                // chat_photo_page.
                Text(
                    stringResource(R.string.chat_photo_page, pagerState.currentPage + 1, images.size),
                    Modifier.weight(1f),
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The lambda reads current when the button is tapped, so a null current makes the
                // tap a no-op.
                TextButton({ current?.let(onSave) }) { Text("Guardar", color = Color.White) }
                TextButton({ current?.let(onShare) }) { Text("Compartir", color = Color.White) }
            }
        }
    }
}
