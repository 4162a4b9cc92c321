/*
 * Binds one contact to the alias callback and returns an argument-free action.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.ChatContactDto

internal fun ContactEditAliasAction(onEditAlias: (ChatContactDto) -> Unit, contact: ChatContactDto): () -> Unit {
    return { onEditAlias(contact) }
}
