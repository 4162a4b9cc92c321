package pe.midanex.app.ui.shell

/**
 * Pasos del diálogo de perfil: datos, contraseña y listo.
 */
private enum class ProfileStep { DATOS, PASSWORD, LISTO }
