/*
 * Wraps a java.lang.reflect.Type so that equality, hashing and toString all follow the wrapped
 * type, and the factory picks the subclass for a given Type.
 */
package reflect.types

import model.JavaClassifierType
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

abstract class JavaType : JavaClassifierType {

    protected abstract fun getReflectType(): Type

    override fun equals(other: Any?): Boolean {
        return other is JavaType && getReflectType() == other.getReflectType()
    }

    override fun hashCode(): Int {
        return getReflectType().hashCode()
    }

    override fun toString() = "${javaClass.name}: ${getReflectType()}"

    companion object TypeFactory {
        fun create(type: Type): JavaType {
            return when {
                // Order matters: primitives are checked first, then array classes or generic
                // arrays, then wildcards, and anything else becomes a class type; for example
                // int.class gives PrimitiveJavaType and String[].class gives ReflectArrayType.
                type is Class<*> && type.isPrimitive -> PrimitiveJavaType(type)
                type is GenericArrayType || (type is Class<*> && type.isArray) -> ReflectArrayType(type)
                type is WildcardType -> ReflectWildcardType(type)
                else -> ReflectClassType(type)
            }
        }
    }

}
