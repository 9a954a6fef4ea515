/*
 * Replaces each character that is not a letter or digit with an underscore, so "a b" becomes
 * "a_b".
 */
package app.text

import kotlin.text.Regex

object NameSanitizer {
    private val invalidCharRegex = Regex("[^\\p{L}\\p{Digit}]")

    @JvmStatic
    fun sanitize(name: String): String {
        return name.replace(invalidCharRegex, "_")
    }
}
