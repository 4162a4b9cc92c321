package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pe.midanex.app.R

/**
 * The button labels the chat's dialogs share: the working copy of what ComposableSingletonsChatTabKt.kt
 * hand-copied from the compiler, under a name the compiler never generates.
 */
internal object ChatTabSingletons {
    val `lambda-84`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_group_save)) }
    val `lambda-85`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_cancel)) }
    val `lambda-87`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_cancel)) }
    val `lambda-89`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_report_spam)) }
    val `lambda-90`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_report_abuse)) }
    val `lambda-91`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_report_other)) }
    val `lambda-112`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_cancel)) }
}
