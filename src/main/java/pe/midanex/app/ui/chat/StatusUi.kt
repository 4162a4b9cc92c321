/*
 * Status UI in Compose: a horizontal strip of status bubbles, a dialog for composing a new status,
 * dialogs listing viewers and comments, and two VideoView wrappers for previewing and playing
 * video. StatusStrip always puts the user's own bubble first and then one bubble per contact from
 * the feed, and it reports taps through its callbacks. StatusComposerDialog keeps text, a
 * background colour, a picked photo and a picked video in remembered state; pickStatusPhoto and
 * pickStatusVideo fill that state from picker results. On publish it calls exactly one callback,
 * choosing video over photo and photo over text, and it leaves closing the dialog to the caller.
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
 * Estados: franja con avatares + visor a pantalla completa + composer.
 */

@Composable
fun StatusStrip(
    dto: StatusFeedDto?,
    onMine: () -> Unit,
    onAdd: () -> Unit,
    onContact: (StatusContactDto) -> Unit
) {
    // The row scrolls horizontally, so any number of contacts stays on one line and overflows
    // sideways instead of wrapping.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The own bubble is drawn even when dto is null. It gets no avatar URL, so MakiAvatar
        // receives only the name "Mi estado" and a null story state.
        StatusBubble(
            title = "Mi estado",
            avatar = null,
            ringAccent = null,
            isMine = true,
            onClick = onMine,
            onAdd = onAdd
        )
        // With a null feed only the own bubble shows. A contact's label falls back to displayName
        // when alias is null, and contact.unseen picks the story-state key passed on: "unseen" or
        // "seen".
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

/**
 * Each bubble is a fixed 72dp column, so titles of any length share the same width and are cut to
 * a single line. The whole column is clickable with onClick.
 */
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
            // Only the own bubble gets the add badge. Its clickable sits inside the column's
            // clickable, so a tap on the 20dp badge goes to onAdd, or to onClick when no onAdd was
            // given, instead of the column's handler.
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

/**
 * onPublishVideo defaults to a lambda that ignores all six arguments. Callers that omit it still
 * get a working video picker and preview.
 */
@Composable
fun StatusComposerDialog(
    onPublish: (String, String) -> Unit,
    onPublishImage: (ByteArray, Int, Int, String) -> Unit,
    onPublishVideo: (ByteArray, String, Int, Int, Int, String) -> Unit = { _, _, _, _, _, _ -> },
    onDismiss: () -> Unit
) {
    var text by remember { mutableStateOf("") }
    // bg holds a hex string rather than a Color, because it goes to onPublish as a String. Its
    // initial value equals the first palette swatch.
    var bg by remember { mutableStateOf("#075E54") }
    // The picked media live in state holders that pickStatusPhoto and pickStatusVideo fill.
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    val photoBytes = remember { mutableStateOf<ByteArray?>(null) }
    val photoWidth = remember { mutableIntStateOf(0); }
    val photoHeight = remember { mutableIntStateOf(0); }
    val videoUri = remember { mutableStateOf<Uri?>(null) }
    val videoBytesState = remember { mutableStateOf<ByteArray?>(null) }
    val videoMimeState = remember { mutableStateOf("video/mp4") }
    val videoWidth = remember { mutableIntStateOf(0); }
    val videoHeight = remember { mutableIntStateOf(0); }
    val videoDurationMs = remember { mutableIntStateOf(0); }
    val photoBusyState = remember { mutableStateOf(false); }
    val photoErrorState = remember { mutableStateOf<String?>(null); }
    // The delegates read and write the same MutableState holders that go to the pick functions. A
    // write such as pickedPreview = null therefore changes the holder pickStatusPhoto fills, and
    // the reverse holds too.
    var pickedPreview by photoUri
    var pickedBytes by photoBytes
    val pickedW by photoWidth
    val pickedH by photoHeight
    var videoPreview by videoUri
    var videoBytes by videoBytesState
    val videoMime by videoMimeState
    val videoW by videoWidth
    val videoH by videoHeight
    val videoDuration by videoDurationMs
    val photoBusy by photoBusyState
    var photoError by photoErrorState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // PickVisualMedia delivers null when the user closes the picker without choosing, and in that
    // case the current selection stays as it is.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // While the photo is prepared, `photoBusy` disables both pickers and the publish button.
        scope.launch {
            pickStatusPhoto(uri, photoBusyState, photoErrorState, context, photoUri, photoBytes, photoWidth, photoHeight)
            // The check runs after pickStatusPhoto returns. If photo bytes are present, the video
            // is cleared, because the confirm button tests the video first and would otherwise
            // publish the older video instead of the new photo.
            if (photoBytes.value != null) {
                videoUri.value = null
                videoBytesState.value = null
            }
        }
    }
    val videoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A picked video replaces any picked photo.
        scope.launch {
            // Both pickers share photoBusyState and photoErrorState, so a single busy flag and a
            // single error line cover photo and video preparation alike.
            pickStatusVideo(
                uri, photoBusyState, photoErrorState, context, videoUri, videoBytesState, videoMimeState,
                videoWidth, videoHeight, videoDurationMs, photoUri, photoBytes,
            )
        }
    }
    // The swatches turn these hex strings into colours with android.graphics.Color.parseColor, and
    // the chosen string itself is stored in bg.
    val palette = listOf("#075E54", "#128C7E", "#1E3A5F", "#4A148C", "#B71C1C")
    val emojis = listOf("😀", "😍", "😂", "🎉", "❤️", "🔥", "🙏", "✨")
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nuevo estado") },
        text = {
            Column {
                // The preview follows the same order as publishing: a picked video hides any photo
                // preview. Both previews are 220dp tall.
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
                // An edit that would go past 700 characters is dropped whole, not cut short. For
                // example, pasting 20 characters into 690 would give 710, so the field stays at
                // the old 690.
                OutlinedTextField(
                    value = text,
                    onValueChange = { if (it.length <= 700) text = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    label = { Text("Texto del estado") },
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
                                // An emoji is appended only while the result stays within 700
                                // characters.
                                if (text.length + emoji.length <= 700) text += emoji
                            }
                        )
                    }
                }
                // Colour swatches appear only for a text-only status. Once media is picked, the
                // remove button takes their place, and bg is kept but not sent, because media
                // publishing ignores it.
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
                    // Clearing resets the URIs, bytes and error for both media. Size, duration and
                    // MIME values remain, but they are read only when the matching bytes are
                    // non-null.
                    TextButton(
                        onClick = {
                            pickedPreview = null
                            pickedBytes = null
                            videoPreview = null
                            videoBytes = null
                            photoError = null
                        }
                    ) {
                        Text("Quitar foto o video")
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The request is limited to images here and to videos in the second button, so
                    // each launcher only ever receives the kind of media its handler prepares.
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
                        Text("Foto")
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
                        Text("Video")
                    }
                }
                // Shows whatever message the pick functions last wrote to photoErrorState, whether
                // it came from a photo pick or a video pick.
                if (photoError != null) {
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
                        // Publish order is video bytes, then photo bytes, then text with bg. The
                        // button is enabled only while nothing is busy and there are media bytes
                        // or text that is not blank after trim. So "   " alone cannot be
                        // published, but media with an empty caption can.
                        onPublishVideo(
                            videoBytes!!,
                            videoMime,
                            videoW,
                            videoH,
                            videoDuration,
                            text
                        )
                    } else if (pickedBytes != null) {
                        // The photo is sent with the width and height stored in pickedW and
                        // pickedH when it was picked, and the caption goes along as text.
                        onPublishImage(pickedBytes!!, pickedW, pickedH, text)
                    } else {
                        onPublish(text, bg)
                    }
                },
                enabled = !photoBusy && (pickedBytes != null || videoBytes != null || text.trim().isNotEmpty())
            ) {
                Text("Publicar")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
        }
    )
}

/**
 * The title counts every entry in views, and the avatar always gets displayName as its name, while
 * the label prefers alias.
 */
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
                // An empty list still opens the dialog, with the title "Visto por 0" and a
                // placeholder line.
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
            TextButton(onClick = onDismiss) { Text("Cerrar") }
        }
    )
}

/**
 * Entries appear in list order, with the author's alias, or displayName when alias is null, shown
 * above the body.
 */
@Composable
fun StatusCommentsDialog(
    comments: List<StatusCommentDto>,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Comentarios") },
        text = {
            Column {
                // When the list is empty, a placeholder line is shown in place of the entries.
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
            TextButton(onClick = onDismiss) { Text("Cerrar") }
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
    // factory runs once for each view instance, and update runs on every recomposition. The uri is
    // stored in the view's tag so update can tell whether it has changed.
    AndroidView(
        modifier = modifier,
        factory = {
            VideoView(context).apply {
                // Setting the tag before loading means the first update call sees an equal uri and
                // does not load the same video a second time.
                tag = uri
                setVideoURI(uri)
                setMediaController(MediaController(context).also { it.setAnchorView(this) })
            }
        },
        update = { view ->
            if (view.tag != uri) {
                // The tag is compared by equals and the URI is reloaded only when it differs, so
                // recompositions with the same Uri do not restart loading.
                view.tag = uri
                view.setVideoURI(uri)
            }
        }
    )
}

// Reproduce en bucle el video de la ruta indicada.
@Composable
internal fun StatusVideoPlayer(
    path: String,
    modifier: Modifier
) {
    val context = LocalContext.current
    // path is read only inside factory; with no update block, the view keeps whichever path it was
    // created with.
    AndroidView(
        modifier = modifier,
        factory = {
            VideoView(context).apply {
                setVideoPath(path)
                setMediaController(MediaController(context).also { it.setAnchorView(this) })
                // Looping is set on the MediaPlayer once it is prepared, and start() begins
                // playback right away, so the video plays without a tap and restarts at its end.
                setOnPreparedListener { mp ->
                    mp.isLooping = true
                    start()
                }
            }
        }
    )
}
