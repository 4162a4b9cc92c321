package pe.midanex.app.ui.shell

/**
 * Pasos del diálogo de perfil: datos, contraseña y listo.
 */
internal enum class ProfileStep { DATOS, PASSWORD, LISTO }
