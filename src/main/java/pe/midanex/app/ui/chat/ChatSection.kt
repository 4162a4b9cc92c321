/*
 * Lists the three chat screen sections: chats, contacts and requests.
 */
package pe.midanex.app.ui.chat

internal enum class ChatSection {
    CHATS,
    CONTACTS,
    REQUESTS
}
