/*
 * Runs a debounced chat search for the trimmed query and publishes the results, an error message
 * and the searching flag through the given states.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatSearchDto

internal suspend fun chatTabSearch(
    repository: AuthRepository,
    searchQuery: MutableState<String>,
    searchResults: MutableState<ChatSearchDto?>,
    searchError: MutableState<String?>,
    searching: MutableState<Boolean>,
) {
    val query = searchQuery.value.trim()
    // Queries under two characters, such as "a ", clear all state without calling the repository.
    if (query.length < 2) {
        searchResults.value = null
        searchError.value = null
        searching.value = false
        return
    }
    searchResults.value = null
    searchError.value = null
    searching.value = true
    try {
        // Debounce: if this coroutine is cancelled during the wait, no request is sent.
        delay(350)
        val result = repository.chatSearch(query)
        searchResults.value = result
    } catch (exception: Exception) {
        // Cancellation is rethrown so that it is not shown as a search error.
        if (exception is CancellationException) throw exception
        searchError.value = exception.message ?: "No se pudo buscar"
    } finally {
        searching.value = false
    }
}
