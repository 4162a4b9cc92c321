/*
 * Loads the profile's capabilities into Compose state, with an empty list whenever loading fails.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.AuthRepository

internal suspend fun loadChatCapabilities(
    repository: AuthRepository,
    capabilities: androidx.compose.runtime.MutableState<List<String>>,
) {
    val loaded = runCatching { repository.loadProfile().capabilities }
    capabilities.value = loaded.getOrElse { emptyList() }
}
