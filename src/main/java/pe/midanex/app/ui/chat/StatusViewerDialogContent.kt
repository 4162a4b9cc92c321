/*
 * Shows one status in a full-screen viewer, with its author, its position in the list, its media
 * or text, and the controls for it. The caller owns the list, the current status, the index state
 * and the comment text state, and this code only reads and writes them. The Previous and Next
 * buttons change only indexState, and `current` is a separate parameter, so the shown status
 * changes only if the caller derives `current` again from the new index. Every other action goes
 * to a callback with `current`, and this code handles none of them itself.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import pe.midanex.app.data.StatusDto
import pe.midanex.app.ui.components.MakiAvatar

/**
 * Stacks four parts from top to bottom: a header row, a content box that fills the leftover
 * height, a navigation row, and an action area that depends on whether the viewer owns the status.
 */
@Composable
internal fun StatusViewerDialogContent(
    current: StatusDto,
    onReport: (StatusDto) -> Unit,
    statuses: List<StatusDto>,
    onClose: () -> Unit,
    indexState: MutableIntState,
    onViews: (StatusDto) -> Unit,
    onComments: (StatusDto) -> Unit,
    onDelete: (StatusDto) -> Unit,
    onComment: (StatusDto, String) -> Unit,
    commentState: MutableState<String>,
    onReact: (StatusDto) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MakiAvatar(current.avatarUrl, current.displayName, 36.dp)
            Spacer(Modifier.size(10.dp))
            Text(current.displayName, Modifier.weight(1f), Color.White)
            // The counter shows the index plus one, so index 0 in a list of 5 reads "1/5".
            Text(
                "${indexState.intValue + 1}/${statuses.size}",
                color = Color.White.copy(.7f)
            )
            IconButton(onClick = onClose) {
                Text("✕", color = Color.White)
            }
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(
                    // Falls back to the default background when the color is missing or unparseable
                    current.backgroundColor?.let {
                        // parseColor takes strings such as "#1E88E5". An input it rejects throws,
                        // and runCatching turns that into null, which lets the Elvis operator pick
                        // the fixed color.
                        runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull()
                    } ?: Color(0xFF1E3A5F)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The kind must equal "image" exactly and mediaUrl must be non-null. An image status
            // with no URL drops through to the text-only branch.
            if (current.kind == "image" && current.mediaUrl != null) {
                AsyncImage(
                    current.mediaUrl,
                    "Estado de ${current.displayName}",
                    Modifier.fillMaxSize()
                )
                // Copying body into a local lets the isNullOrBlank contract smart-cast it to a
                // non-null String for the Text call.
                val b = current.body
                if (!b.isNullOrBlank()) {
                    // The caption is declared after the media, so the Box draws it on top. It sits
                    // at the bottom over a 45% black strip so that it stays readable on bright
                    // media.
                    Text(
                        b,
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Color.Black.copy(.45f))
                            .padding(12.dp),
                        Color.White,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            } else if (current.kind == "video" && current.mediaUrl != null) {
                // Video statuses get the same caption overlay as images, drawn over the player.
                StatusVideoPlayer(current.mediaUrl, Modifier.fillMaxSize())
                val b = current.body
                if (!b.isNullOrBlank()) {
                    Text(
                        b,
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Color.Black.copy(.45f))
                            .padding(12.dp),
                        Color.White,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            } else {
                // Used for every other kind and for media statuses with no URL. orEmpty shows a
                // null body as blank text.
                Text(
                    current.body.orEmpty(),
                    Modifier.padding(24.dp),
                    Color.White,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The enabled flags keep the index within 0..lastIndex. With 3 statuses, Previous is
            // off at 0 and Next is off at 2. With an empty list, lastIndex is -1, so Next is never
            // enabled.
            run {
                TextButton(
                    {
                        indexState.intValue = indexState.intValue - 1
                    },
                    enabled = indexState.intValue > 0
                ) {
                    Text("Anterior")
                }
                TextButton(
                    {
                        indexState.intValue = indexState.intValue + 1
                    },
                    enabled = indexState.intValue < statuses.lastIndex
                ) {
                    Text("Siguiente")
                }
            }
        }
        // The owner gets views, comments and delete. Any other viewer gets a comment field and a
        // report button.
        if (current.mine) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    {
                        onViews(
                            current
                        )
                    }
                ) {
                    Text("Vistas")
                }
                TextButton(
                    {
                        onComments(
                            current
                        )
                    }
                ) {
                    Text("Comentarios")
                }
                TextButton(
                    {
                        onDelete(
                            current
                        )
                    }
                ) {
                    Text("Eliminar")
                }
            }
        } else {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // My reaction, or a default emoji as the tap target while there is none.
                Text(
                    current.myReaction ?: "🙂",
                    Modifier
                        .padding(end = 8.dp)
                        .clickable { onReact(current) },
                    style = MaterialTheme.typography.titleLarge
                )
                // An edit that would pass the limit is dropped whole. A paste that would reach 301
                // characters leaves the earlier text unchanged rather than cutting it.
                OutlinedTextField(
                    commentState.value,
                    {
                        // Comments are limited to 300 characters
                        if (it.length <= 300) commentState.value = it
                    },
                    Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text("Comentar") }
                )
                TextButton(
                    {
                        // The trimmed text is sent and the field is cleared right after the
                        // callback, whatever the callback does. For example, "  hola " is sent as
                        // "hola". Because the button is enabled only for non-blank text, input of
                        // only spaces cannot be sent.
                        onComment(
                            current,
                            commentState.value.trim()
                        ); commentState.value = ""
                    },
                    enabled = commentState.value.isNotBlank()
                ) {
                    Text("Enviar")
                }
            }
            // Sits under the comment row in the Column, so only viewers who are not the owner see
            // it.
            TextButton(
                {
                    onReport(
                        current
                    )
                }
            ) {
                Text("Reportar")
            }
        }
    }
}
