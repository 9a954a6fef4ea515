package reflect.types

import java.lang.reflect.Type

/** An array type: an array class or a generic array type. */
class ReflectArrayType(private val reflectType: Type) : JavaType() {

    override fun getReflectType(): Type {
        return reflectType
    }
}
