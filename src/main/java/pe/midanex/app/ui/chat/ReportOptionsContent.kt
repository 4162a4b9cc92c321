/*
 * Shows three stacked report buttons for one chat message, one for each reason code: spam, acoso
 * and otro. Each click sets reportTarget to null and then calls report with the repository, the
 * message, its code and onNotice. The three handlers differ only in the code string.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatMessageDto

internal class ReportOptionsContent(
    private val repository: AuthRepository,
    private val dto: ChatMessageDto,
    private val onNotice: (String) -> Unit,
    private val reportTarget: MutableState<ChatMessageDto?>
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The handler is remembered per repository, dto and onNotice, so a different message
            // gets a new lambda carrying its own dto.
            val spam: () -> Unit = remember(repository, dto, onNotice) {
                {
                    // The target is cleared before report is called, and report runs directly in
                    // the click handler rather than in a coroutine.
                    reportTarget.value = null
                    report(repository, dto, "spam", onNotice)
                }
            }
            TextButton(
                onClick = spam,
                content = ChatTabSingletons.reportSpamLabel
            )
            val harassment: () -> Unit = remember(repository, dto, onNotice) {
                {
                    reportTarget.value = null
                    report(repository, dto, "acoso", onNotice)
                }
            }
            TextButton(
                onClick = harassment,
                content = ChatTabSingletons.reportAbuseLabel
            )
            val other: () -> Unit = remember(repository, dto, onNotice) {
                {
                    reportTarget.value = null
                    report(repository, dto, "otro", onNotice)
                }
            }
            TextButton(
                onClick = other,
                content = ChatTabSingletons.reportOtherLabel
            )
        }
    }
}
