/*
 * Describes one reflected parameter from its wrapped type, raw annotation array, optional name and
 * vararg flag. Annotation lookup and listing go through ReflectAnnotations over that stored array,
 * and a missing name stays null instead of becoming a Name. toString reads like a declaration,
 * such as "vararg args: " then the type.
 */
package reflect.types

import app.text.FqName
import app.text.Name
import model.JavaValueParameter
import java.lang.annotation.Annotation

class ValueParameter(private val type: JavaType, private val annotations: Array<out Annotation>, private val name: String?, private val isVararg: Boolean) : ReflectElement(), JavaValueParameter {

    override val isEmpty: Boolean
        get() = false

    override fun isVararg(): Boolean {
        return isVararg
    }

    override fun getType(): JavaType {
        return type
    }

    override fun findAnnotation(fqName: FqName): ReflectAnnotation? {
        return ReflectAnnotations.findAnnotation(annotations, fqName)
    }

    override fun getAnnotations(): List<ReflectAnnotation> {
        return ReflectAnnotations.getAnnotations(annotations)
    }

    override fun getName(): Name? {
        return if (name == null) null else Name.identifier(name)
    }

    override fun toString() = "${ValueParameter::class.java.name}: ${if (isVararg) "vararg " else ""}${getName()}: $type"
}
