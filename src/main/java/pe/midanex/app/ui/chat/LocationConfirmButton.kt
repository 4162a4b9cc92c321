/*
 * Sends a location message from the location dialog. The button reads the latitude, longitude and
 * label state, turns it into one text message and closes the dialog. Sending happens in a
 * coroutine on the caller's scope, through sendLocationMessage, with the cache, message list and
 * notice callback passed straight through.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

// Confirm button of the location dialog; enabled once latitude and longitude are filled in.
@Composable
internal fun LocationConfirmButton(
    scope: CoroutineScope,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    cache: ChatCache,
    onNotice: (String) -> Unit,
    locationLat: MutableState<String>,
    locationLng: MutableState<String>,
    locationLabel: MutableState<String>,
    showLocation: MutableState<Boolean>,
    messages: MutableState<List<ChatMessageDto>>,
    content: @Composable RowScope.() -> Unit,
) {
    // Whitespace-only input trims to empty, so " " for latitude keeps the button disabled. The
    // label is never checked and may stay blank.
    val enabled: Boolean = locationLat.value.trim().isNotEmpty() && locationLng.value.trim().isNotEmpty()
    // The remember keys leave out the MutableState arguments. The lambda keeps the first state
    // objects it saw, and it reads their current values only when clicked.
    val onClick: () -> Unit = remember(scope, repository, conversation, cache, onNotice) {
        {
            sendLocation(scope, locationLat, locationLng, locationLabel, showLocation, repository, conversation, cache, messages, onNotice)
        }
    }
    TextButton(onClick = onClick, enabled = enabled, content = content)
}

// Sends "location:<lat>:<lng>:<label>" as a chat message and closes the dialog.
fun sendLocation(scope: CoroutineScope, locationLat: MutableState<String>, locationLng: MutableState<String>, locationLabel: MutableState<String>, showLocation: MutableState<Boolean>, repository: AuthRepository, dto: ChatConversationDto, cache: ChatCache, messages: MutableState<List<ChatMessageDto>>, onNotice: (String) -> Unit): Unit {
    // With lat " -12.05", lng "-77.04" and an empty label, the text is "location:-12.05:-77.04:".
    val text: String = ((((("location:" + locationLat.value.trim()) + ":") + locationLng.value.trim()) + ":") + locationLabel.value.trim())
    // The dialog closes before the send is launched, so it is already gone when the send's result
    // arrives.
    showLocation.value = false
    scope.launch {
        sendLocationMessage(repository, dto, text, cache, messages, onNotice)
    }
}
