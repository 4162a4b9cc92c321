/*
 * Binds one search hit to a handler, giving a no-argument callback that forwards that hit.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.ChatSearchHitDto

internal class OpenMessageAction(
    private val onOpenMessage: (ChatSearchHitDto) -> Unit,
    private val hit: ChatSearchHitDto
) : () -> Unit {
    override fun invoke() {
        onOpenMessage(hit)

    }
}
