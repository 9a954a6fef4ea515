/*
 * Asserts that OBJECT_TOKEN's type is Any::class.java (java.lang.Object).
 */
package typeinfo

import org.junit.Assert.assertEquals
import org.junit.Test

class TypeTokensTest {

    @Test
    fun objectTokenTypeIsObject() {
        assertEquals(Any::class.java, OBJECT_TOKEN.type)
    }
}
