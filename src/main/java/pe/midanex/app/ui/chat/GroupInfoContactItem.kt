/*
 * Draws one row of a lazy contact list, with a checkbox backed by a shared set of selected contact
 * ids. Item looks the contact up by index and derives checked from whether its id is in that set.
 * The whole row is clickable to toggle the selection. The checkbox has no handler of its own, so
 * only the row click changes state. Both the row and the checkbox are disabled while busy is true.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import pe.midanex.app.data.ChatContactDto

/**
 * One selectable contact row of the group info dialog.
 */
internal class GroupInfoContactItem(
    private val items: List<ChatContactDto>,
    private val selected: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
) {

    @Composable
    internal fun LazyItemScope.Item(index: Int) {
        // The index must lie within items, since List.get throws for an index out of range.
        val contact = contactAt(index)
        // checked is captured at this recomposition and passed to the toggle, so a click flips the
        // state that was drawn.
        val checked = isSelected(contact)
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !busy.value, onClick = toggleSelection(checked, contact))
                    .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = checked, onCheckedChange = null, enabled = !busy.value)
            // A non-null alias always wins over displayName, even when the alias is an empty
            // string.
            Text(
                text = contact.alias ?: contact.displayName,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    /**
     * Membership goes by id, so two items with the same id share one checked state. For selected
     * {a, b}, clicking the checked b leaves {a}.
     */
    private fun isSelected(contact: ChatContactDto): Boolean = contact.id in selected.value

    // Adds the contact to the selection, or removes it when already selected.
    private fun toggleSelection(checked: Boolean, contact: ChatContactDto): () -> Unit =
        {
            selected.value = if (checked) selected.value - contact.id else selected.value + contact.id
        }

    private fun contactAt(index: Int): ChatContactDto = items[index]
}
