/*
 * Renders the inside of one chat message bubble as a composable function object. It shows an
 * optional sender label and a tappable quote of the replied-to message. Then it shows media or
 * text chosen by the message kind, grouped reactions, and a footer with the time, one delivery
 * status and an edited mark. All inputs are fixed at construction, and playback state arrives only
 * through isPlaying. User actions leave through the callbacks, which receive either the message or
 * the replied-to id. Text colours switch between onPrimary tones for the user's own messages and
 * surface tones for others.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import pe.midanex.app.R
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.ChatReactionDto

/**
 * Implements a composable function type, so a caller constructs it with the message and callbacks
 * and then invokes it like a lambda. replyMessage may be null even when the message has a reply
 * id, and a placeholder string is then shown in the quote.
 */
internal class MessageBubbleContent(
    private val showSenderName: Boolean,
    private val message: ChatMessageDto,
    private val onImageClick: (ChatMessageDto) -> Unit,
    private val onReplyClick: (String) -> Unit,
    private val replyMessage: ChatMessageDto?,
    private val onToggleAudio: (ChatMessageDto) -> Unit,
    private val isPlaying: Boolean,
    private val onRetry: (ChatMessageDto) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // The label appears only when the caller asks for it and the message is someone else's
            // non-system message; a null senderName falls back to "Miembro".
            if (showSenderName && !message.mine && message.kind != "system") {
                Text(
                    text = message.senderName ?: "Miembro",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            val replyToId = message.replyToId
            // The local copy of replyToId keeps the smart cast to non-null valid inside the click
            // lambda. The id, not replyMessage, goes to onReplyClick, so the quote stays tappable
            // even when the replied-to message is not loaded.
            if (replyToId != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (message.mine) {
                                MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.12f)
                            } else {
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
                            },
                        )
                        .clickable { onReplyClick(replyToId) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = replyMessage?.let { pe.midanex.app.ui.chat.messagePreview(it) } ?: stringResource(R.string.chat_cited_message),
                        color = if (message.mine) {
                            MaterialTheme.colorScheme.onPrimary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(4.dp))
            }
            // Both the kind and a non-null URL are required. Image messages also fall into the
            // text fallback below, so their body is shown as a caption under the picture. An image
            // without a URL shows only its body.
            if (message.kind == "image" && message.mediaUrl != null) {
                val mediaUrl = message.mediaUrl
                // The ratio is width over height when both dimensions are positive, else 4:3, and
                // it is then clamped to 0.75–1.5. For example, a 1080×1920 portrait (0.5625)
                // becomes 0.75, so at 220dp wide the image is about 293dp tall.
                val rawRatio =
                    if ((message.mediaWidth ?: 0) > 0 && (message.mediaHeight ?: 0) > 0) {
                        message.mediaWidth!!.toFloat() / message.mediaHeight!!.toFloat()
                    } else {
                        4f / 3f
                    }
                val ratio = rawRatio.coerceIn(0.75f, 1.5f)
                AsyncImage(
                    model = mediaUrl,
                    contentDescription = stringResource(R.string.chat_photo),
                    modifier = Modifier
                        .width(220.dp)
                        .aspectRatio(ratio)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onImageClick(message) },
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(4.dp))
            }
            if (message.kind == "video" && message.mediaUrl != null) {
                // Uses the same derivation as images but defaults to 16:9 (about 1.78), which the
                // clamp cuts to 1.5. A video with unknown size is therefore shown at 3:2.
                val rawRatio =
                    if ((message.mediaWidth ?: 0) > 0 && (message.mediaHeight ?: 0) > 0) {
                        message.mediaWidth!!.toFloat() / message.mediaHeight!!.toFloat()
                    } else {
                        16f / 9f
                    }
                val ratio = rawRatio.coerceIn(0.75f, 1.5f)
                // Video is the only kind excluded from the text fallback below, so a video message
                // never shows its body.
                pe.midanex.app.ui.chat.VideoBubble(url = message.mediaUrl, ratio = ratio)
                Spacer(Modifier.height(4.dp))
            }
            // Audio requires a URL; without one, the chain continues and the message shows its
            // body as plain text.
            if (message.kind == "audio" && message.mediaUrl != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { onToggleAudio(message) }, modifier = Modifier.size(36.dp)) {
                        // AudioPlayIcon is built and then invoked as a function object. The button
                        // only reports the message, and the caller decides the playing state and
                        // passes it back through isPlaying.
                        AudioPlayIcon(isPlaying)()
                    }
                    Text(
                        text = pe.midanex.app.ui.chat.formatAudioDuration(message.mediaDurationMs),
                        color = if (message.mine) {
                            MaterialTheme.colorScheme.onPrimary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else if (message.kind == "document") {
                Text(
                    text = "📄 ${message.body}",
                    color = if (message.mine) {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else if (message.kind == "location") {
                // The body is split on its first three colons, so the name keeps any later colons.
                // Fields 1 and 2 are shown as the coordinates and field 3 as the name, and field 0
                // is ignored. For example,
                // "x:12.5:-77.0:Plaza" renders "📍 Plaza (12.5, -77.0)". A missing or blank name
                // becomes "Ubicación", and missing coordinates print empty.
                val parts = message.body.split(":", limit = 4)
                val name = parts.getOrNull(3)?.takeIf { it.isNotBlank() } ?: "Ubicación"
                Text(
                    text = "📍 $name (${parts.getOrNull(1).orEmpty()}, ${parts.getOrNull(2).orEmpty()})",
                    color = if (message.mine) {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else if (message.kind == "contact") {
                Text(
                    text = "👤 ${message.body.split(":", limit = 3).getOrNull(2) ?: "Contacto"}",
                    color = if (message.mine) {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else if (message.kind != "video") {
                Text(
                    text = message.body,
                    color = if (message.mine) {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (message.reactions.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Groups reactions by emoji in a LinkedHashMap, so chips appear in the order
                    // of each emoji's first reaction. For example, [👍, ❤️, 👍] gives 👍 with two
                    // entries, then ❤️ with one. Nothing is remembered, so the grouping is rebuilt
                    // on every recomposition.
                    val grouped = LinkedHashMap<String, MutableList<ChatReactionDto>>()
                    message.reactions.forEach { reaction ->
                        grouped.getOrPut(reaction.emoji) { mutableListOf() }.add(reaction)
                    }
                    grouped.forEach { (emoji, reactions) ->
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = if (message.mine) {
                                MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.18f)
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant
                            },
                        ) {
                            // ReactionLabel receives the whole group for its emoji and is invoked
                            // as a function object.
                            ReactionLabel(emoji, reactions)()
                        }
                        // A spacer follows every chip, including the last one in the row.
                        Spacer(Modifier.size(4.dp))
                    }
                }
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = pe.midanex.app.ui.chat.formatTime(message.createdAt),
                    color = if (message.mine) {
                        MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f)
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.labelSmall,
                )
                // Only one status is shown, checked in this order: failed, pending, all recipients
                // read, any delivered, then the read flag. With recipientCount 3 and readCount 3
                // the footer shows "Leído" even if deliveredCount is positive. With readCount 2
                // and deliveredCount 3 it shows "Entregado".
                if (message.failed) {
                    Spacer(Modifier.size(6.dp))
                    // The whole label is the tap target for onRetry. It appears for any failed
                    // message, not only the user's own, and uses onPrimary in both cases.
                    Text(
                        text = "${stringResource(R.string.chat_failed)} · ${stringResource(R.string.chat_retry)}",
                        modifier = Modifier.clickable { onRetry(message) },
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else if (message.pending) {
                    Spacer(Modifier.size(6.dp))
                    Text(
                        text = stringResource(R.string.chat_sending),
                        color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else if (message.mine && message.recipientCount > 0 && message.readCount >= message.recipientCount) {
                    Spacer(Modifier.size(6.dp))
                    Text(
                        text = "Leído",
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else if (message.mine && message.deliveredCount > 0) {
                    Spacer(Modifier.size(6.dp))
                    Text(
                        text = "Entregado",
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else if (message.mine && message.read) {
                    Spacer(Modifier.size(6.dp))
                    Text(
                        text = stringResource(R.string.chat_read),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The edited mark does not depend on the status chain and appears after whichever
                // status was shown whenever editedAt is set.
                if (message.editedAt != null) {
                    Spacer(Modifier.size(6.dp))
                    Text(
                        text = "editado",
                        color = if (message.mine) {
                            MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f)
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
