package pe.midanex.app.data

/**
 * Resultado de un intento de sign-in con Google:
 *  - [ProfileRequired]: hace falta completar el perfil.
 *  - [Session]: los tokens de la sesión.
 */
sealed interface GoogleSignInResult {
    /**
     * Sealed, so every exhaustive when must handle both cases.
     */
    data class ProfileRequired(val profile: GoogleProfileRequiredDto) : GoogleSignInResult
    data class Session(val tokens: TokenPairDto) : GoogleSignInResult
}
