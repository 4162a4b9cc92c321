/*
 * Declares a composable clear button as a functional interface; its nested implementation draws a
 * close icon that runs the supplied callback when tapped.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

fun interface ChatSearchBarClearButton {
    @Composable
    fun Content()

    /**
     * The clear action is stored unrun until a click, so the caller decides what clearing means.
     */
    class ChatSearchBar(private val onClear: () -> Unit) : ChatSearchBarClearButton {
        @Composable
        override fun Content() {
            IconButton(
                onClick = onClear, content = { Icon(Icons.Default.Close, contentDescription = null) }
            )
        }
    }
}
