/*
 * Checks that EmptyPackageFragment keeps the name it was built with and returns no members even
 * for an accept-all filter. It also has no subpackages or annotations, finds none by name, and
 * equals another fragment of that name.
 */
package reflect.types

import app.text.FqName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EmptyPackageFragmentTest {

    @Test
    fun keepsItsNameAndHasNoMembers() {
        val fragment = EmptyPackageFragment(FqName("com.example"))
        assertEquals(FqName("com.example"), fragment.getFqName())
        assertTrue(fragment.getMembers { true }.isEmpty())
        assertTrue(fragment.getSubPackages().isEmpty())
        assertTrue(fragment.getAnnotations().isEmpty())
        assertNull(fragment.findAnnotation(FqName("kotlin.Deprecated")))
        assertEquals(EmptyPackageFragment(FqName("com.example")), fragment)
    }
}
