/*
 * Draws the password eye icon as a composable function object. It reads passwordVisible while
 * composing, so changing that state updates the icon and its content description together.
 */
package pe.midanex.app.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import pe.midanex.app.R

internal class PasswordVisibilityIcon(
    private val passwordVisible: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (passwordVisible.value) {
                Icons.Filled.VisibilityOff
            } else {
                Icons.Filled.Visibility
            },
            contentDescription = stringResource(
                if (passwordVisible.value) R.string.auth_hide_password else R.string.auth_show_password,
            ),
        )
    }
}
