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
 * Estados: franja con avatares + visor a pantalla completa + composer.
 */

@Composable
fun StatusStrip(
    dto: StatusFeedDto?,
    onMine: () -> Unit,
    onAdd: () -> Unit,
    onContact: (StatusContactDto) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        StatusBubble(
            title = "Mi estado",
            avatar = null,
            ringAccent = null,
            isMine = true,
            onClick = onMine,
            onAdd = onAdd
        )
        // A null feed shows only the user's own bubble.
        dto?.contacts?.forEach { contact ->
            StatusBubble(
                title = contact.user.alias ?: contact.user.displayName,
                avatar = contact.user.avatarUrl,
                ringAccent = if (contact.unseen) "unseen" else "seen",
                isMine = false,
                onClick = { onContact(contact) }
            )
        }
    }
}

@Composable
private fun StatusBubble(
    title: String,
    avatar: String?,
    ringAccent: String?,
    isMine: Boolean,
    onClick: () -> Unit,
    onAdd: (() -> Unit)? = null
) {
    Column(
        modifier = Modifier
            .width(72.dp)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Box {
            MakiAvatar(
                imageUrl = avatar,
                name = title,
                size = 58.dp,
                storyState = ringAccent
            )
            if (isMine) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(20.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                        .clickable(onClick = onAdd ?: onClick),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = "Publicar estado",
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
        }
        Text(
            title,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

@Composable
fun StatusComposerDialog(
    onPublish: (String, String) -> Unit,
    onPublishImage: (ByteArray, Int, Int, String) -> Unit,
    onPublishVideo: (ByteArray, String, Int, Int, Int, String) -> Unit = { _, _, _, _, _, _ -> },
    onDismiss: () -> Unit
) {
    var text by remember { mutableStateOf("") }
    // The default background is the first palette entry.
    var bg by remember { mutableStateOf("#075E54") }
    var pickedPreview by remember { mutableStateOf<Uri?>(null) }
    var pickedBytes by remember { mutableStateOf<ByteArray?>(null) }
    var pickedW by remember { mutableIntStateOf(0); }
    var pickedH by remember { mutableIntStateOf(0); }
    var videoPreview by remember { mutableStateOf<Uri?>(null) }
    var videoBytes by remember { mutableStateOf<ByteArray?>(null) }
    var videoMime by remember { mutableStateOf("video/mp4") }
    var videoW by remember { mutableIntStateOf(0); }
    var videoH by remember { mutableIntStateOf(0); }
    var videoDuration by remember { mutableIntStateOf(0); }
    var photoBusy by remember { mutableStateOf(false); }
    var photoError by remember { mutableStateOf<String?>(null); }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // While encoding runs, `photoBusy` disables both pickers and the publish button. The
        // previous error is cleared before the new attempt starts.
        scope.launch {
            photoBusy = true
            photoError = null
            try {
                // Compression runs on the IO dispatcher so that the composition thread never
                // blocks on decoding.
                val read = withContext(Dispatchers.IO) {
                    StatusMediaEncoder.compressImage(context, uri)
                }
                pickedBytes = read.first
                pickedW = read.second
                pickedH = read.third
                // The preview is set only after the bytes and size are stored. If encoding fails,
                // the earlier selection stays intact.
                pickedPreview = uri
            } catch (t: Throwable) {
                photoError = t.message ?: "No se pudo cargar la imagen"
            } finally {
                photoBusy = false
            }
        }
    }
    val videoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            photoBusy = true
            photoError = null
            try {
                val read = withContext(Dispatchers.IO) {
                    StatusMediaEncoder.compressVideo(context, uri)
                }
                videoBytes = read.bytes
                videoMime = read.mime
                videoW = read.width
                videoH = read.height
                videoDuration = read.durationMs
                videoPreview = uri
                // Choosing a video drops any picked image, so the dialog holds one media
                // attachment from this path.
                pickedBytes = null
                pickedPreview = null
            } catch (t: Throwable) {
                photoError = t.message ?: "No se pudo cargar el video"
            } finally {
                photoBusy = false
            }
        }
    }
    val palette = listOf("#075E54", "#128C7E", "#1E3A5F", "#4A148C", "#B71C1C")
    val emojis = listOf("😀", "😍", "😂", "🎉", "❤️", "🔥", "🙏", "✨")
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("") },
        text = {
            Column {
                // A video preview takes precedence over an image preview.
                if (videoPreview != null) {
                    StatusVideoPreview(
                        uri = videoPreview!!,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp)
                    )
                } else if (pickedPreview != null) {
                    AsyncImage(
                        model = pickedPreview,
                        contentDescription = "Vista previa del estado",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp)
                    )
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { if (it.length <= 700) text = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    label = { Text("") },
                    maxLines = 4
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    emojis.forEach { emoji ->
                        Text(
                            emoji,
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.clickable {
                                // An emoji is appended only while the text is under 700
                                // characters.
                                if (text.length < 700) text += emoji
                            }
                        )
                    }
                }
                // The background palette only matters for text-only statuses, so it is hidden once
                // media is attached.
                if (pickedPreview == null && videoPreview == null) {
                    Row(
                        Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        palette.forEach { hex ->
                            Box(
                                Modifier
                                    .size(32.dp)
                                    .background(
                                        androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(hex)),
                                        CircleShape
                                    )
                                    .clickable { bg = hex }
                            )
                        }
                    }
                } else {
                    // Clearing removes both media kinds and the error but keeps the text and
                    // background, which returns the dialog to text mode.
                    TextButton(
                        onClick = {
                            pickedPreview = null
                            pickedBytes = null
                            videoPreview = null
                            videoBytes = null
                            photoError = null
                        }
                    ) {
                        Text("")
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    TextButton(
                        onClick = {
                            picker.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly
                                )
                            )
                        },
                        enabled = !photoBusy
                    ) {
                        Text("")
                    }
                    TextButton(
                        onClick = {
                            videoPicker.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.VideoOnly
                                )
                            )
                        },
                        enabled = !photoBusy
                    ) {
                        Text("")
                    }
                }
                if (photoError != null) {
                    // `photoError` is a delegated property, so it cannot be smart-cast; the elvis
                    // operator only satisfies the type.
                    Text(
                        photoError ?: "",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (videoBytes != null) {
                        onPublishVideo(
                            videoBytes!!,
                            videoMime,
                            videoW,
                            videoH,
                            videoDuration,
                            text
                        )
                    } else if (pickedBytes != null) {
                        onPublishImage(pickedBytes!!, pickedW, pickedH, text)
                    } else {
                        onPublish(text, bg)
                    }
                },
                enabled = !photoBusy && (pickedBytes != null || videoBytes != null || text.trim().isNotEmpty())
            ) {
                Text("")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("") }
        }
    )
}

@Composable
fun StatusViewsDialog(
    views: List<StatusViewDto>,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Visto por ${views.size}") },
        text = {
            Column {
                if (views.isEmpty()) {
                    Text("Todavía nadie vio este estado.")
                } else {
                    views.forEach { viewer ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            MakiAvatar(
                                imageUrl = viewer.user.avatarUrl,
                                name = viewer.user.displayName,
                                size = 32.dp
                            )
                            Spacer(Modifier.size(8.dp))
                            Text(viewer.user.alias ?: viewer.user.displayName)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("") }
        }
    )
}

@Composable
fun StatusCommentsDialog(
    comments: List<StatusCommentDto>,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("") },
        text = {
            Column {
                if (comments.isEmpty()) {
                    Text("Todavía no hay comentarios.")
                } else {
                    comments.forEach { item ->
                        Column(
                            Modifier.padding(vertical = 4.dp)
                        ) {
                            Text(
                                item.author.alias ?: item.author.displayName,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary
                            )
                            Text(item.body)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("") }
        }
    )
}

// Vista previa del video elegido con el VideoView nativo de Android.
@Composable
private fun StatusVideoPreview(
    uri: Uri,
    modifier: Modifier
) {
    val context = LocalContext.current
    AndroidView(
        modifier = modifier,
        factory = {
            VideoView(context).apply {
                setVideoURI(uri)
                // The controller is anchored to the `VideoView` so its playback controls sit over
                // the video.
                setMediaController(MediaController(context).also { it.setAnchorView(this) })
            }
        }
    )
}

// Reproduce en bucle el video de la ruta indicada.
@Composable
private fun StatusVideoPlayer(
    path: String,
    modifier: Modifier
) {
    val context = LocalContext.current
    AndroidView(
        modifier = modifier,
        factory = {
            VideoView(context).apply {
                setVideoPath(path)
                setMediaController(MediaController(context).also { it.setAnchorView(this) })
                // Playback starts only once the player is prepared. Looping is set on the
                // `MediaPlayer` so the status repeats until the viewer is left.
                setOnPreparedListener { mp ->
                    mp.isLooping = true
                    start()
                }
            }
        }
    )
}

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
    // An empty list draws nothing and does not call `onClose`, so the caller must stop showing the
    // dialog itself.
    if (statuses.isEmpty()) return
    var index by remember { mutableIntStateOf(0); }
    // The reply draft is not keyed on the index, so unsent text stays in the field when moving to
    // another status.
    var reply by remember { mutableStateOf(""); }
    // The index is remembered without a key on `statuses`, so it survives a list that shrinks, for
    // example after a delete. Clamping keeps the lookup in range: an index of 3 on a two-item list
    // shows item 1.
    val status = statuses[index.coerceIn(0, statuses.lastIndex)]
    // Keyed on the index only, so `onViewed` fires once each time the user moves to another
    // status, not on every recomposition. Own statuses are never reported as viewed.
    LaunchedEffect(index) {
        if (!status.mine) {
            onViewed(status)
        }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // A tap on the dimmed backdrop closes the viewer. A null indication suppresses the ripple
        // across the whole screen.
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
                    val imageUrl = StatusMediaStore.openStatusImageUrl(status.media)
                    // A `createdAt` that is not an ISO-8601 instant falls back to 0, which makes
                    // the age huge and the countdown read "0m" rather than throwing.
                    val createdMillis = runCatching {
                        java.time.Instant.parse(status.createdAt).toEpochMilli()
                    }.getOrDefault(0L)
                    val ageMillis = System.currentTimeMillis() - createdMillis
                    // The TTL is 12 h, or 43,200,000 ms. `remaining` is floored at zero so an
                    // overdue status never shows a negative time.
                    val ttlMs = 12L * 60L * 60L * 1000L
                    val remaining = (ttlMs - ageMillis).coerceAtLeast(0L)
                    val hours = (remaining / (60L * 60L * 1000L)).toInt()
                    val minutes = ((remaining / (60L * 1000L)) % 60L).toInt()
                    // Minutes are zero-padded only when hours are shown. For example, 2 h 5 min
                    // left gives "2h 05m", and 45 min left gives "45m".
                    val remainText = if (hours > 0) "${hours}h ${minutes.toString().padStart(2, '0')}m" else "${minutes}m"
                    // A video plays only from a local file. Until `localVideo` returns one, the
                    // image URL is shown with a downloading notice instead.
                    if (status.kind == "video" && status.media != null) {
                        val videoPath = StatusMediaStore.localVideo(status.media)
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
                        // Parsing `status.bg` may throw on a malformed value. `runCatching` turns
                        // any failure into the theme's `primaryContainer`.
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
                            Text(
                                status.body,
                                style = MaterialTheme.typography.headlineSmall,
                                color = androidx.compose.ui.graphics.Color.White,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    // For media statuses the body is an optional caption under the media. Text
                    // statuses already draw the body inside the coloured box.
                    if (status.kind != "text" && status.body.isNotEmpty()) {
                        Text(
                            status.body,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(top = 12.dp)
                        )
                    }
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
                            // The "+N" count covers viewers not in `recentViews`. For example,
                            // with `viewCount` 7 and three recent viewers it shows "+4".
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
                    if (!status.mine) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // When there is no reaction yet, a default emoji is shown as the tap
                            // target.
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
                        TextButton(onClick = { onMore(status) }) {
                            Text(if (status.repliesCount > 0) "Ver comentarios (${status.repliesCount})" else "")
                        }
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
                        TextButton(
                            onClick = { if (index > 0) index-- },
                            enabled = index > 0
                        ) { Text("") }
                        Text(
                            "${index + 1} / ${statuses.size}",
                            modifier = Modifier.padding(top = 12.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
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
