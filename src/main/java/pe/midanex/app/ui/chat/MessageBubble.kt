/*
 * Draws the rows of a conversation and the media shown in place or full screen. MessageBubble
 * chooses between a centred system line and a rounded bubble aligned by sender, then passes the
 * message and every callback on to MessageBubbleContent. VideoBubble wraps a platform VideoView
 * and holds it in remembered state, so both the play button and the disposal setup can reach it.
 * ZoomablePhoto keeps a scale and pan offset per URL and applies them through a graphics layer.
 * DateSeparator and UnreadSeparator are the dividers placed between messages.
 */
package pe.midanex.app.ui.chat

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil3.compose.AsyncImage
import pe.midanex.app.R
import pe.midanex.app.data.ChatMessageDto

/**
 * One message of a conversation: mine to the right, the others' to the left, a system line centred.
 * A long press opens the message's actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    message: ChatMessageDto,
    audioActive: Boolean,
    onPlayAudio: (ChatMessageDto) -> Unit,
    onOpenImage: (ChatMessageDto) -> Unit,
    replyTarget: ChatMessageDto?,
    onLoadMore: (String) -> Unit,
    onOpenActions: (ChatMessageDto) -> Unit,
    onSendReply: (ChatMessageDto) -> Unit,
    isGroup: Boolean,
) {
    // System messages skip the bubble, the sender alignment and the long press, so they never open
    // the actions menu. The early return keeps the Row below from drawing as well.
    if (message.kind == "system") {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { MessageBubbleBodyText(message)() }
        return
    }
    // Only message.mine decides the side. True pushes the bubble to the end, and anything else
    // keeps it at the start.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start,
    ) {
        // The 300 dp cap makes long text wrap. Clipping comes before combinedClickable so the
        // press ripple follows the rounded corners. The empty onClick is there because
        // combinedClickable requires one, and only the long press acts.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (message.mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp))
                .combinedClickable(onClick = {}, onLongClick = { onOpenActions(message) }),
        ) {
            MessageBubbleContent(isGroup, message, onOpenImage, onLoadMore, replyTarget, onPlayAudio, audioActive, onSendReply)()
        }
    }
}

/** A video message: the first frame, played in place with the system's controls. */
@Composable
internal fun VideoBubble(url: String, ratio: Float) {
    // Keyed on url, so a new video starts with an empty reference until the factory below stores
    // the created view.
    val viewRef = remember(url) { mutableStateOf<VideoView?>(null) }
    // Keyed on url, so the VideoBubbleDisposable setup runs again when the URL changes, and its
    // dispose runs when the bubble leaves composition.
    DisposableEffect(url) { VideoBubbleDisposable(viewRef) }
    // Height follows from the fixed 220 dp width and the ratio. A ratio of 16/9 gives about 124
    // dp. The ratio must be positive, because aspectRatio rejects zero or negative values.
    Box(Modifier.width(220.dp).aspectRatio(ratio).clip(RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    setVideoURI(Uri.parse(url))
                    // The controller is anchored to this VideoView so its bar appears over the
                    // video.
                    setMediaController(MediaController(context).also { it.setAnchorView(this) })
                    viewRef.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // The safe call turns a tap before the factory has stored the view into a no-op.
        IconButton(onClick = { viewRef.value?.start() }) {
            Icon(Icons.Filled.PlayArrow, stringResource(R.string.chat_video_play), tint = Color.White)
        }
    }
}

/** A photo of the viewer: pinch or double tap zooms (up to 5×), and a drag pans it while zoomed. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ZoomablePhoto(url: String, onZoomChange: (Boolean) -> Unit) {
    // Scale and offset are keyed on url, so each new photo opens unzoomed and centred.
    val scale = remember(url) { mutableFloatStateOf(1f) }
    val offset = remember(url) { mutableStateOf(Offset.Zero) }
    // Restarts on every scale change, so ZoomChangeReporter sees each new value. A report still
    // running is cancelled by the next change.
    LaunchedEffect(scale.floatValue) { ZoomChangeReporter(onZoomChange, scale).invoke(this) }
    // Zoom multiplies the current scale and is clamped to 1–5. At scale 4, a pinch factor of 1.5
    // gives 5, not 6. Rotation is ignored.
    val transform = rememberTransformableState { zoom, pan, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
        // The 1.01 threshold treats a scale just above 1 as unzoomed. At 1.005 the offset resets
        // to zero, so pinching back out recentres the photo.
        offset.value = if (scale.floatValue > 1.01f) offset.value + pan else Offset.Zero
    }
    AsyncImage(
        model = url,
        contentDescription = stringResource(R.string.chat_photo),
        contentScale = ContentScale.Fit,
        modifier = Modifier.fillMaxSize()
            .pointerInput(url) {
                // A double tap toggles the zoom. Above 1.01 it goes back to 1, and otherwise it
                // goes to 2.5. Either way the pan is reset. Keyed on url, so a new photo gets a
                // fresh detector.
                detectTapGestures(onDoubleTap = {
                    scale.floatValue = if (scale.floatValue > 1.01f) 1f else 2.5f
                    offset.value = Offset.Zero
                })
            }
            // One finger pans only a zoomed photo; otherwise the drag is left to the pager.
            .transformable(transform, canPan = { scale.floatValue > 1.01f })
            .graphicsLayer {
                // Scaling in the graphics layer redraws the loaded image without a new layout. The
                // default transform origin is the centre, so the zoom grows from the middle.
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            },
    )
}

/** The day line between messages of different days. */
@Composable
internal fun DateSeparator(createdAt: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            // The text from dateKey is split on hyphens and reversed, turning year-month-day into
            // day/month/year. A key without hyphens shows unchanged.
            Text(dateKey(createdAt).split("-").reversed().joinToString("/"), Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** The line above the first message not read yet. */
@Composable
internal fun UnreadSeparator() {
    // Full width so the centred text sits in the middle of the list row.
    Text(stringResource(R.string.chat_new_messages), Modifier.fillMaxWidth().padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center)
}
