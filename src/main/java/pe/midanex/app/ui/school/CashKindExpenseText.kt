/*
 * Draws the expense option label for a cash-kind choice, reading shared cashKind state on each
 * composition so it restyles when that state changes.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class CashKindExpenseText(private val cashKind: MutableState<String>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Only the exact string "expense" counts as selected; any other value shows the plain
        // label.
        Text(
            if (cashKind.value == "expense") "• Gasto" else "Gasto",
            fontWeight = if (cashKind.value == "expense") FontWeight.Bold else FontWeight.Normal,
        )
    }
}
