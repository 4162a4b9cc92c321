/*
 * Runs the supplied loader and stores its result in the caller-owned profile state, catching any
 * thrown error.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.UserDto

// A failed load clears the profile.
internal suspend fun loadProfile(
    onLoadProfile: suspend () -> UserDto,
    profileState: MutableState<UserDto?>,
) {
    profileState.value = runCatching { onLoadProfile() }.getOrNull()
}
