/*
 * Holds fixed web addresses for the privacy and terms pages.
 */
package pe.midanex.app.ui.components

object LegalUrls { const val PRIVACY = "https://legal-pages.example/privacidad"; const val TERMS = "https://legal-pages.example/terminos" }
