/*
 * Non-letter, non-digit characters become underscores; accented letters such as é count as letters
 * and stay.
 */
package app.text

import org.junit.Assert.assertEquals
import org.junit.Test

class NameSanitizerTest {

    @Test
    fun replacesEveryNonLetterNonDigitWithUnderscore() {
        assertEquals("my_file_1_é_", NameSanitizer.sanitize("my file.1-é$"))
        assertEquals("abc123", NameSanitizer.sanitize("abc123"))
    }
}
