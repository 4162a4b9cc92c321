/*
 * Click handler for a contact checkbox that flips the contact's id in the shared selection set.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.ChatContactDto

private class ToggleContactAction(
    private val checked: Boolean,
    private val contact: ChatContactDto,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val current = selected
        // A checked contact is removed and an unchecked one is added. Set semantics keep an id
        // from appearing twice.
        setSelectedIds(current, if (checked) selectedIds(current) - contact.id else selectedIds(current) + contact.id)
    }
}
