/*
 * Checks that ValueParameter reports the name, type and vararg flag it was built with. It also
 * checks that it finds annotations by fully qualified name among those it was given.
 */
package reflect.types

import app.text.FqName
import app.text.Name
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Runtime retention lets Annotated::class.java.annotations see the marker by reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Marker

@Marker
class Annotated

class ValueParameterTest {

    /**
     * One String wrapper, reused by every parameter built here.
     */
    private val type = JavaType.create(String::class.java)

    @Test
    fun reportsNameTypeAndVararg() {
        val named = ValueParameter(type, emptyArray(), "text", true)
        assertEquals(Name.identifier("text"), named.getName())
        assertEquals(type, named.getType())
        assertTrue(named.isVararg())

        // A null name stays null instead of becoming an identifier.
        val unnamed = ValueParameter(type, emptyArray(), null, false)
        assertNull(unnamed.getName())
        assertFalse(unnamed.isVararg())
    }

    @Test
    fun findsAnAnnotationItCarriesByName() {
        // Kotlin adds @kotlin.Metadata, so the class carries two annotations. ValueParameter takes
        // them typed as java.lang.annotation.Annotation, the same JVM array.
        @Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        val annotations = Annotated::class.java.annotations as Array<out java.lang.annotation.Annotation>
        val parameter = ValueParameter(type, annotations, "x", false)
        assertNotNull(parameter.findAnnotation(FqName("reflect.types.Marker")))
        assertNotNull(parameter.findAnnotation(FqName("kotlin.Metadata")))
        // An unknown name gives null, and the count of two includes kotlin.Metadata.
        assertNull(parameter.findAnnotation(FqName("reflect.types.Other")))
        assertEquals(2, parameter.getAnnotations().size)
    }
}
