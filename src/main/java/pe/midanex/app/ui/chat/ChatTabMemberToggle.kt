/*
 * Flips one contact's membership. It removes the contact's id from groupMembers when built with
 * checked true, adds it otherwise, and always assigns a new set.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.ChatContactDto

internal class ChatTabMemberToggle(
    private val checked: Boolean,
    private val contact: ChatContactDto,
    private val groupMembers: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        groupMembers.value = if (checked) groupMembers.value - contact.id else groupMembers.value + contact.id
    }
}
