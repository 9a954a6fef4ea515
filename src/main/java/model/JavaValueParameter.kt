package model

import app.text.FqName
import app.text.Name

/** A parameter of a Java method or constructor; its name may be unknown (null). */
interface JavaValueParameter {
    val isEmpty: Boolean

    fun isVararg(): Boolean

    fun getType(): JavaClassifierType

    fun findAnnotation(fqName: FqName): JavaAnnotation?

    fun getAnnotations(): Collection<JavaAnnotation>

    fun getName(): Name?
}
