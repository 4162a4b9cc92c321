/*
 * Renders an icon button that flips a caller-owned boolean between shown and hidden for a
 * password, picking the icon and its accessibility text from that same value.
 */
package pe.midanex.app.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import pe.midanex.app.R

/**
 * Alterna "Mostrar contraseña" / "Ocultar contraseña" en el campo de clave;
 * el icono y su descripción siguen el estado actual.
 */
@Composable
internal fun PasswordVisibilityToggle(passwordVisibleState: MutableState<Boolean>) {
    // Delegation reads and writes the caller's MutableState directly, so other composables holding
    // that state see each flip.
    var isPasswordVisible by passwordVisibleState
    IconButton(
        onClick = {
            isPasswordVisible = !isPasswordVisible
        }
    ) {
        // Icon and description name the action a tap will take: while visible, it offers hiding.
        Icon(
            imageVector =
                if (isPasswordVisible) Icons.Filled.VisibilityOff
                else Icons.Filled.Visibility,
            contentDescription = stringResource(
                if (isPasswordVisible) R.string.auth_hide_password
                else R.string.auth_show_password
            )
        )
    }
}
