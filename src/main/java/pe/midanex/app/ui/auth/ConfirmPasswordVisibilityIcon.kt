/*
 * Draws the confirm-password eye icon as a composable function object. It reads
 * passwordConfirmVisible during composition, so toggling the state redraws it. The icon and its
 * accessibility label show the action available.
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

internal class ConfirmPasswordVisibilityIcon(
    private val passwordConfirmVisible: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (passwordConfirmVisible.value) {
                Icons.Filled.VisibilityOff
            } else {
                Icons.Filled.Visibility
            },
            contentDescription = stringResource(
                if (passwordConfirmVisible.value) R.string.auth_hide_password else R.string.auth_show_password,
            ),
        )
    }
}
