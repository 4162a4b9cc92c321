/*
 * Renders a banner's text in the small body style, tinted for either an error or an ordinary
 * notice; the caller supplies both the text and which kind it is.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NoticeBannerText(private val isError: Boolean, private val text: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each color is the theme's foreground for its matching container, error or secondary, so
        // text stays legible on that background.
        val color = if (isError) {
            MaterialTheme.colorScheme.onErrorContainer
        } else {
            MaterialTheme.colorScheme.onSecondaryContainer
        }
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = color,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
