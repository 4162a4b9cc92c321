/*
 * Draws two tabs tied to a shared index that holds 0 or 1.
 */
package pe.midanex.app.ui.shell

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Conversion from lambda syntax in NegociosDialog.kt. */
private class NegociosTabs(
    private val tab: MutableState<Int>
) {
    
        @Composable
        operator fun invoke()
        {
            // A click writes its tab's index, and that tab is then marked selected on the next
            // recomposition.
            Tab(selected = tab.value == 0, onClick = { tab.value = 0 }, text = tabLabel2)
            Tab(selected = tab.value == 1, onClick = { tab.value = 1 }, text = tabLabel3)
        }
}
