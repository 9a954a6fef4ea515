/*
 * Represents a primitive or void Class with no annotations. Void has no class id, and any other
 * primitive gets a top-level id built from its class name, such as "int". isEmpty reports
 * nullable, which stays false here.
 */
package reflect.types

import classid.ClassId
import fqnames.FqNameUnsafe
import model.JavaAnnotation
import model.JavaPrimitiveType

class PrimitiveJavaType(private val reflectType: Class<*>) : JavaType(), JavaPrimitiveType {

    private val annotations: Collection<JavaAnnotation> = emptyList()
    private var nullable = false

    override fun getReflectType(): Class<*> {
        return reflectType
    }

    override val isEmpty: Boolean
        get() = nullable

    override fun getClassId(): ClassId? {
        return if (reflectType == Void.TYPE) null else FqNameUnsafe.topLevel(reflectType.name).toClassId()
    }

    override fun getAnnotations(): Collection<JavaAnnotation> {
        return annotations
    }
}
