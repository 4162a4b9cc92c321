/*
 * Supplies one shared composable lambda that shows a fixed text label.
 */
package pe.midanex.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MakiUnderstoodButtonLabel {
    /**
     * The RowScope receiver lets it fill row-based content slots, such as a button's content.
     */
    internal val content: @Composable RowScope.() -> Unit = {
        Text(
            text = "Entendido",
        )
    }
}
