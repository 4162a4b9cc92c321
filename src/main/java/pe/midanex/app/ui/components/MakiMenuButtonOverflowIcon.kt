/*
 * Supplies one shared composable lambda that draws the MoreVert icon tinted with the theme's
 * primary color.
 */
package pe.midanex.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object MakiMenuButtonOverflowIcon {
    /**
     * A null content description makes accessibility services treat the icon as decorative.
     */
    internal val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
