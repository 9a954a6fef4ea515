/*
 * Stands for a package with a fixed name and no content: no subpackages, members or annotations,
 * and annotation lookup gives null. Equality and hashing use only the name, so two fragments with
 * the same name are interchangeable as set members or map keys.
 */
package reflect.types

import app.text.FqName
import app.text.Name
import model.JavaAnnotation
import model.JavaMember
import model.JavaPackage

class EmptyPackageFragment(private val fqName: FqName) : ReflectElement(), JavaPackage {

    override val isEmpty: Boolean
        get() = false

    override fun getFqName(): FqName {
        return fqName
    }

    override fun getSubPackages(): Collection<JavaPackage> {
        return emptyList()
    }

    override fun findAnnotation(fqName: FqName): JavaAnnotation? {
        return null
    }

    /**
     * The filter is never called; the result is empty whatever names it would accept.
     */
    override fun getMembers(nameFilter: Function1<Name, Boolean>): Collection<JavaMember> {
        return emptyList()
    }

    override fun getAnnotations(): List<JavaAnnotation> {
        return emptyList()
    }

    override fun equals(other: Any?): Boolean {
        return other is EmptyPackageFragment && fqName == other.fqName
    }

    override fun hashCode(): Int {
        return fqName.hashCode()
    }

    override fun toString() = "${EmptyPackageFragment::class.java.name}: $fqName"
}
