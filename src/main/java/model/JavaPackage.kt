package model

import app.text.FqName
import app.text.Name

/** A Java package: its name, subpackages, members and annotations. */
interface JavaPackage {
    val isEmpty: Boolean

    fun getFqName(): FqName

    fun getSubPackages(): Collection<JavaPackage>

    fun findAnnotation(fqName: FqName): JavaAnnotation?

    /** The members whose names pass the filter. */
    fun getMembers(nameFilter: (Name) -> Boolean): Collection<JavaMember>

    fun getAnnotations(): Collection<JavaAnnotation>
}
