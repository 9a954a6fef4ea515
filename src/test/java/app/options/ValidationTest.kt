/*
 * Checks Validation against blank text and the platform e-mail pattern; it runs under Robolectric
 * because android.util.Patterns is a framework class.
 */
package app.options

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidationTest {

    @Test
    fun rejectsWhatTheEmailFormMustReject() {
        val validation = Validation()
        assertTrue(validation.isEmpty(""))
        assertTrue(validation.isEmpty("   "))
        assertFalse(validation.isEmpty("a@b.co"))

        assertFalse(validation.isValidEmail("plainaddress"))
        assertFalse(validation.isValidEmail("name@"))
        // A host without a dot is refused, as is an address containing a space.
        assertFalse(validation.isValidEmail("name@host"))
        assertFalse(validation.isValidEmail("two words@host.com"))
        assertTrue(validation.isValidEmail("someone@example.com"))
    }
}
