package pe.midanex.app.ui.chat

// Default content type for list items: none.
private val ContactsItemSpan = { _: Any? -> null }
