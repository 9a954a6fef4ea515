package app.options

import android.util.Patterns

/**
 * Input checks of the forms (file names, e-mail, help text).
 */
class Validation {

    fun isEmpty(text: String): Boolean = text.isBlank()

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
