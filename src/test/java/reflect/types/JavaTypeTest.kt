/*
 * Checks that JavaType.create maps each reflection Type to its wrapper, whether primitive, array,
 * wildcard or class, and that wrappers compare by the type they wrap.
 */
package reflect.types

import app.text.FqName
import app.text.Name
import classid.ClassId
import java.lang.reflect.ParameterizedType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JavaTypeTest {

    @Test
    fun createWrapsEachKindOfType() {
        val int = JavaType.create(Int::class.javaPrimitiveType!!)
        assertTrue(int is PrimitiveJavaType)
        // A primitive's class id pairs the empty package with the primitive's name; void has none
        // at all.
        assertEquals(ClassId(FqName(""), Name.identifier("int")), (int as PrimitiveJavaType).getClassId())
        assertNull((JavaType.create(Void.TYPE) as PrimitiveJavaType).getClassId())

        assertTrue(JavaType.create(IntArray::class.java) is ReflectArrayType)
        // Primitive arrays and object arrays both become ReflectArrayType.
        assertTrue(JavaType.create(Array<String>::class.java) is ReflectArrayType)

        // Class.asSubclass returns Class<? extends U>: its type argument is a wildcard.
        val generic = Class::class.java.getMethod("asSubclass", Class::class.java).genericReturnType
        assertTrue(JavaType.create((generic as ParameterizedType).actualTypeArguments[0]) is ReflectWildcardType)

        assertTrue(JavaType.create(String::class.java) is ReflectClassType)
    }

    @Test
    fun wrappersOfEqualTypesAreEqual() {
        // Separate create calls must give equal wrappers with equal hash codes, so two wrappers of
        // one type count as the same key. Different classes stay unequal.
        assertEquals(JavaType.create(String::class.java), JavaType.create(String::class.java))
        assertEquals(JavaType.create(String::class.java).hashCode(), JavaType.create(String::class.java).hashCode())
        assertEquals(JavaType.create(Int::class.javaPrimitiveType!!), JavaType.create(Int::class.javaPrimitiveType!!))
        assertNotEquals(JavaType.create(String::class.java), JavaType.create(Any::class.java))
    }
}
