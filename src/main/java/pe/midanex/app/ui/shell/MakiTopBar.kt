/*
 * Draws a full-width top bar below the status bar, with a menu button on the left and an emoji
 * plus the user's profile badge pushed to the right. The caller owns all state: it passes in the
 * name, the optional avatar URL and the dot flag, and it receives menu taps through onMenuClick.
 * ProfileBadge is private to this file and is called only from the bar.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.midanex.app.R
import pe.midanex.app.ui.components.MakiAvatar

@Composable
fun MakiTopBar(
    userName: String,
    avatarUrl: String?,
    showPendingDot: Boolean,
    onMenuClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 8.dp, top = 4.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        IconButton(onClick = onMenuClick) {
            // The Box stacks the dot over the icon. TopStart places the icon, while the dot
            // overrides its own alignment to TopEnd so it sits on the icon's upper-right corner.
            Box(contentAlignment = Alignment.TopStart) {
                Icon(
                    imageVector = Icons.Default.Menu,
                    contentDescription = stringResource(R.string.action_menu)
                )
                // When the flag is false, the dot is left out of composition entirely rather than
                // hidden, so no space is kept for it.
                if (showPendingDot) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(PendingDotColor)
                    )
                }
            }
        }
        // The weighted spacer takes all leftover width, which pushes the emoji and the badge to
        // the bar's end edge.
        Spacer(modifier = Modifier.weight(1f))
        Text(text = "🐣", fontSize = 30.sp)
        Spacer(modifier = Modifier.size(10.dp))
        ProfileBadge(userName = userName, avatarUrl = avatarUrl)
    }
}

@Composable
private fun ProfileBadge(
    userName: String,
    avatarUrl: String?
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        MakiAvatar(imageUrl = avatarUrl, name = userName, size = 68.dp)
        // A blank or whitespace-only name falls back to the placeholder string. Long names are
        // capped at 108 dp and cut with an ellipsis on a single line.
        Text(
            text = userName.ifBlank { stringResource(R.string.profile_name_placeholder) },
            modifier = Modifier.widthIn(max = 108.dp),
            style = MaterialTheme.typography.labelMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
