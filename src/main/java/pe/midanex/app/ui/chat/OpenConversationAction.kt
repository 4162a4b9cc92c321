/*
 * Binds one conversation to a handler, giving a no-argument callback that passes that conversation
 * on when invoked.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.ChatConversationDto

internal class OpenConversationAction(
    private val onOpenConversation: (ChatConversationDto) -> Unit,
    private val conversation: ChatConversationDto
) : () -> Unit {
    override fun invoke() {
        onOpenConversation(conversation)

    }
}
