/*
 * Text button that dismisses the guardian invite, disabled while an invite request is running.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ChatTabCancelButton(
    showGuardianInvite: MutableState<Boolean>,
    guardianBusy: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered without keys, so the lambda keeps the first showGuardianInvite passed in.
    val onClick: () -> Unit = remember { { showGuardianInvite.value = false } }
    TextButton(onClick = onClick, enabled = !guardianBusy.value, content = content)
}
