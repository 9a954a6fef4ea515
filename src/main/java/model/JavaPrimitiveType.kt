package model

import classid.ClassId

/** A primitive Java type such as int; void has no class id. */
interface JavaPrimitiveType {
    val isEmpty: Boolean

    fun getClassId(): ClassId?

    fun getAnnotations(): Collection<JavaAnnotation>
}
