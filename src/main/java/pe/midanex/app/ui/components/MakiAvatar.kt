/*
 * Draws a circular profile avatar of a given diameter. It shows a loaded image when a URL is
 * present, and otherwise the name's first letter on the theme's primary color. An optional story
 * state adds a thin colored ring around the circle.
 */
package pe.midanex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import pe.midanex.app.R

@Composable
fun MakiAvatar(
    imageUrl: String?,
    name: String,
    size: Dp = 64.dp,
    modifier: Modifier = Modifier,
    storyState: String? = null,
) {
    // Only "unseen" and "seen" get a visible color; any other non-null state still adds the
    // border, but it is transparent.
    val ringColor = when (storyState) {
        "unseen" -> Color(0xFF00C853)
        "seen" -> Color(0xFF9E9E9E)
        else -> Color.Transparent
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary)
            .then(
                if (storyState != null) {
                    // Applied after clip and background, so the ring is drawn over the fill along
                    // the circle's edge.
                    Modifier.border(2.dp, ringColor, CircleShape)
                } else Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A blank URL such as "   " falls back to the initial instead of attempting a load.
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = stringResource(R.string.profile_avatar_description),
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // An empty name shows "M"; for example, "ana" shows "A".
            val initial = name.firstOrNull()?.toString()?.uppercase() ?: "M"
            // Font size scales with the diameter: at the default 64 dp the letter is 64 × 0.38 =
            // 24.32 sp.
            Text(
                text = initial,
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = (size.value * 0.38f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
