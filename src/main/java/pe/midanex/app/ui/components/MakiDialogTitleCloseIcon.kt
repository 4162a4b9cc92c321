/*
 * Supplies one shared composable lambda that draws the filled Close icon in the theme's
 * onSurfaceVariant color.
 */
package pe.midanex.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object MakiDialogTitleCloseIcon {
    /**
     * Its content description gives screen readers a spoken label for the icon.
     */
    internal val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Cerrar",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
