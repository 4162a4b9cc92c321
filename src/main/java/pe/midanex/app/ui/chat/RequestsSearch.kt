/*
 * Runs a chat-user search for the trimmed query and publishes its progress, results or error
 * through Compose state holders.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatUserDto

internal suspend fun searchRequests(
    repository: AuthRepository,
    searching: MutableState<Boolean>,
    searchError: MutableState<String?>,
    query: MutableState<String>,
    results: MutableState<List<ChatUserDto>>
) {
    searching.value = true
    searchError.value = null
    try {
        results.value = repository.chatUsers(query.value.trim())
    } catch (e: Exception) {
        // On failure, earlier results stay in place, and the stored message may be null.
        searchError.value = e.message
    } finally {
        searching.value = false
    }
}
