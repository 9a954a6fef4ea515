package reflect.types

import java.lang.reflect.WildcardType

/** A wildcard type argument such as `? extends Number`. */
class ReflectWildcardType(private val reflectType: WildcardType) : JavaType() {

    override fun getReflectType(): WildcardType {
        return reflectType
    }
}
