/*
 * Shows a full-screen dialog that pages through a list of statuses one at a time, drawing each as
 * a local video, a remote image or coloured text, with the time it has left. The index of the
 * shown status and the reply draft live in remembered state, and the index is clamped to the list
 * on every recomposition. Viewing, reacting, replying, deleting, reporting and opening comments
 * are only reported through the callbacks, so the caller owns every change to the data. Media
 * paths and URLs come from StatusMediaStore, and opening another user's status reports it through
 * onViewed once per index change.
 */
package pe.midanex.app.ui.chat

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pe.midanex.app.data.StatusCommentDto
import pe.midanex.app.data.StatusContactDto
import pe.midanex.app.data.StatusDto
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.StatusViewDto
import pe.midanex.app.ui.components.MakiAvatar

/**
 * Takes the statuses in display order, and the callbacks that have defaults may be left out. The
 * dialog changes neither the list nor any status, so the counts, reactions and views shown here
 * only update when the caller passes new data.
 */
@Composable
fun StatusViewerDialog(
    statuses: List<StatusDto>,
    onClose: () -> Unit,
    onViewed: (StatusDto) -> Unit,
    onReply: (StatusDto, String) -> Unit = { _, _ -> },
    onReact: (StatusDto) -> Unit = { _ -> },
    onDelete: (StatusDto) -> Unit = { _ -> },
    onMore: (StatusDto) -> Unit = { _ -> },
    onReport: (StatusDto) -> Unit = { _ -> }
) {
    // An empty list draws nothing and returns before any state is remembered, so lastIndex below
    // is never -1 when coerceIn runs.
    if (statuses.isEmpty()) return
    // The index is remembered without a key, so it outlives a change of list; current clamps it,
    // e.g. index 4 with a list of 3 gives current 2.
    var index by remember { mutableIntStateOf(0); }
    // The reply draft is not keyed by status, so text typed on one status stays in the field after
    // paging to another.
    var reply by remember { mutableStateOf(""); }
    val current = index.coerceIn(0, statuses.lastIndex)
    val status = statuses[current]
    // Keyed on index only: it runs when the dialog opens and after each page change, and reports
    // the status then shown unless it is the user's own. A new list at the same index does not
    // report again.
    LaunchedEffect(index) {
        if (!status.mine) {
            onViewed(status)
        }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The dimmed full-screen backdrop closes the dialog on any tap that no child consumes; the
        // null indication hides a ripple that would cover the whole screen.
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.92f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource(); },
                    indication = null
                ) { onClose() }
                .padding(24.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Resolved once for both the video placeholder and the image branch; a null
                    // URL sends an image status to the text layout.
                    val imageUrl = StatusMediaStore.openStatusImageUrl(status.media)
                    // An unparsable createdAt falls back to epoch 0, which makes the age huge and
                    // the remaining time 0, shown as 0m.
                    val createdMillis = runCatching {
                        java.time.Instant.parse(status.createdAt).toEpochMilli()
                    }.getOrDefault(0L)
                    val ageMillis = System.currentTimeMillis() - createdMillis
                    // Statuses last 12 hours (43,200,000 ms); remaining is floored at 0, so a
                    // status past its lifetime shows 0m rather than a negative time.
                    val ttlMs = 12L * 60L * 60L * 1000L
                    val remaining = (ttlMs - ageMillis).coerceAtLeast(0L)
                    val hours = (remaining / (60L * 60L * 1000L)).toInt()
                    val minutes = ((remaining / (60L * 1000L)) % 60L).toInt()
                    // E.g. created 10h 55m ago leaves 65 minutes, so hours is 1 and minutes is 5,
                    // giving 1h 05m; with 7 minutes left hours is 0 and the text is just 7m,
                    // without padding.
                    val remainText = if (hours > 0) "${hours}h ${minutes.toString().padStart(2, '0')}m" else "${minutes}m"
                    // Video needs a media reference; a video without one, any other kind, and an
                    // image without a URL all fall through to the text layout.
                    if (status.kind == "video" && status.media != null) {
                        val videoPath = StatusMediaStore.localVideo(status.media)
                        // When localVideo returns null, the image URL is shown in the player's
                        // place with a downloading note; localVideo is only checked again when the
                        // dialog recomposes.
                        if (videoPath != null) {
                            StatusVideoPlayer(
                                path = videoPath.absolutePath,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(260.dp)
                            )
                        } else {
                            AsyncImage(
                                model = imageUrl,
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(260.dp)
                            )
                            Text(
                                "Descargando video…",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    } else if (status.kind == "image" && imageUrl != null) {
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(260.dp)
                        )
                    } else {
                        // parseColor throws on a colour string it cannot parse; the failure is
                        // caught and the theme's primaryContainer is used instead.
                        val bg = runCatching {
                            androidx.compose.ui.graphics.Color(
                                android.graphics.Color.parseColor(status.bg)
                            )
                        }.getOrElse {
                            MaterialTheme.colorScheme.primaryContainer
                        }
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(260.dp)
                                .background(bg, RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            // Text statuses draw their body inside the coloured box, which is why
                            // the caption below is limited to media statuses.
                            Text(
                                status.body,
                                style = MaterialTheme.typography.headlineSmall,
                                color = androidx.compose.ui.graphics.Color.White,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    // Repeats the branch conditions above, so the caption appears only under
                    // media, including a video still waiting for its file, and only when the body
                    // is non-empty.
                    if (((status.kind == "video" && status.media != null) ||
                            (status.kind == "image" && imageUrl != null)) && status.body.isNotEmpty()) {
                        Text(
                            status.body,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(top = 12.dp)
                        )
                    }
                    // Own statuses also show the total view count; both variants show the
                    // remaining time computed above.
                    Text(
                        text = if (status.mine) {
                            "Estado propio · ${status.viewCount} vistas · expira en $remainText"
                        } else {
                            "Expira en $remainText"
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                    if (status.mine && status.recentViews.isNotEmpty()) {
                        // Negative spacing overlaps the 24 dp avatars by 8 dp each, forming a
                        // stacked row.
                        Row(
                            Modifier.padding(top = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy((-8).dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            status.recentViews.forEach { viewer ->
                                MakiAvatar(
                                    imageUrl = viewer.avatarUrl,
                                    name = viewer.displayName,
                                    size = 24.dp
                                )
                            }
                            // Counts viewers beyond the avatars shown, e.g. 12 views with 3 recent
                            // viewers gives +9; with no extra viewers the label is left out.
                            if (status.viewCount > status.recentViews.size) {
                                Spacer(Modifier.size(10.dp))
                                Text(
                                    "+${status.viewCount - status.recentViews.size}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                    // Reacting and replying are offered only on other users' statuses.
                    if (!status.mine) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Shows the current reaction or a default emoji. A tap only reports
                            // through onReact, so the emoji changes only when the caller supplies
                            // a status with a new myReaction.
                            Text(
                                status.myReaction ?: "🙂",
                                style = MaterialTheme.typography.titleLarge,
                                modifier = Modifier.clickable { onReact(status) }
                            )
                            OutlinedTextField(
                                value = reply,
                                onValueChange = { reply = it },
                                modifier = Modifier.weight(1f),
                                singleLine = true
                            )
                            // A draft of only whitespace keeps the button disabled, but a valid
                            // draft is sent untrimmed and then cleared.
                            TextButton(
                                enabled = reply.trim().isNotEmpty(),
                                onClick = {
                                    onReply(status, reply)
                                    reply = ""
                                }
                            ) { Text("") }
                        }
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The comment count appears in the label only when there are replies.
                        TextButton(onClick = { onMore(status) }) {
                            Text(if (status.repliesCount > 0) "Ver comentarios (${status.repliesCount})" else "")
                        }
                        // Own statuses get the delete action and others' statuses the report
                        // action, never both.
                        if (status.mine) {
                            TextButton(onClick = { onDelete(status) }) { Text("") }
                        } else {
                            TextButton(onClick = { onReport(status) }) { Text("") }
                        }
                    }
                    Row(
                        Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Going back uses the clamped current, so after the list shrinks it steps
                        // back from the last valid status.
                        TextButton(
                            onClick = { if (current > 0) index = current - 1 },
                            enabled = current > 0
                        ) { Text("") }
                        Text(
                            "${current + 1} / ${statuses.size}",
                            modifier = Modifier.padding(top = 12.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Forward uses the raw index: below the last index it advances, which
                        // reruns the viewed effect. On the last status, or when index is past the
                        // end of a shrunk list, the same button closes the dialog.
                        TextButton(
                            onClick = {
                                if (index < statuses.lastIndex) index++ else onClose()
                            }
                        ) {
                            Text(if (index < statuses.lastIndex) "" else "Cerrar")
                        }
                    }
                }
            }
        }
    }
}
