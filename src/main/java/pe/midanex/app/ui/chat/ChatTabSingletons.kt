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
    val editSaveLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_group_save)) }
    val editCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_cancel)) }
    val reportCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_cancel)) }
    val reportSpamLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_report_spam)) }
    val reportAbuseLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_report_abuse)) }
    val reportOtherLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_report_other)) }
    val deleteCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_cancel)) }
}
