/*
 * Draws a check mark or a plus sign; checked is a plain Boolean fixed at construction, not
 * observed state.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CheckedMarkText(
    private val checked: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            if (checked) "✓" else "＋",
        )
    }
}
