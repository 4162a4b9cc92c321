/*
 * Renders one fee-kind choice by comparing its own value with shared feeKind state, so one class
 * serves every option through different value and label arguments.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class FeeKindOptionText(
    private val value: String,
    private val label: String,
    private val feeKind: MutableState<String>,
) {
    // The currently selected fee kind is shown with a bullet and in bold.
    @Composable
    operator fun invoke(scope: RowScope) {
        // Selection compares value, never label, so options that share a label still select
        // separately.
        Text(
            if (feeKind.value == value) "• $label" else label,
            fontWeight = if (feeKind.value == value) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
