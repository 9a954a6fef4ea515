/*
 * Checks merge and filterScopes. merge hands back one input unchanged when the other is empty or
 * null, and adds into a set in place. Otherwise it builds a new ordered collection without
 * duplicates and leaves its inputs untouched.
 */
package app.collections

import app.scope.Scope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionUtilsTest {

    @Test
    fun mergeKeepsOrderAndDropsDuplicates() {
        val first = listOf(1, 2)
        assertSame(first, merge(first, emptyList()))
        val second = listOf(3)
        assertSame(second, merge(null, second))

        val set = linkedSetOf(1, 2)
        assertSame(set, merge(set, listOf(2, 3)))
        assertEquals(listOf(1, 2, 3), set.toList())

        assertEquals(listOf(1, 2, 3), merge(first, listOf(2, 3))!!.toList())
        assertEquals(listOf(1, 2), first)
    }

    @Test
    fun filterScopesDropsNullsAndTheEmptyScope() {
        val a = object : Scope {}
        val b = object : Scope {}
        assertEquals(listOf(a, b), filterScopes(listOf(a, null, Scope.Empty.INSTANCE, b)))
    }
}
