package reflect.types

import java.lang.reflect.Type

/** Any other type: a class, a parameterized type or a type variable. */
class ReflectClassType(private val reflectType: Type) : JavaType() {

    override fun getReflectType(): Type {
        return reflectType
    }
}
