package reflect.types

import app.text.FqName
import java.lang.annotation.Annotation

/** Turns reflection annotation arrays (as ValueParameter keeps them) into ReflectAnnotation wrappers. */
object ReflectAnnotations {

    /** The annotation whose class has the given fully qualified (dotted) name, or null. */
    fun findAnnotation(annotations: Array<out Annotation>, fqName: FqName): ReflectAnnotation? {
        val found = annotations.firstOrNull { FqName(it.annotationType().canonicalName) == fqName }
        return if (found == null) null else ReflectAnnotation(found)
    }

    fun getAnnotations(annotations: Array<out Annotation>): List<ReflectAnnotation> {
        return annotations.map { ReflectAnnotation(it) }
    }
}
