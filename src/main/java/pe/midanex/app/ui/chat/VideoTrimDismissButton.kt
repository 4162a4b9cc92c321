/*
 * Cancel button that calls the dismiss callback directly, labeled with the platform's cancel
 * string so no app resource is needed.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class VideoTrimDismissButton(private val onDismiss: () -> Unit) : @Composable() () -> Unit {

	@Composable
	override fun invoke() {
		TextButton(
			onClick = onDismiss, 
			content = { Text(stringResource(android.R.string.cancel)) }
		)
	}
}
