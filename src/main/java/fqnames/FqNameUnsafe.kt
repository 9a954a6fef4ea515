package fqnames

import app.text.FqName
import app.text.Name
import classid.ClassId

/**
 * A dotted name taken as given, without checking that it is valid. Only top-level names (a single
 * segment with no package) are built here.
 */
class FqNameUnsafe private constructor(private val name: String) {

    /** The class of that name in the root package. */
    fun toClassId(): ClassId {
        return ClassId(FqName(""), Name.identifier(name))
    }

    companion object {
        @JvmStatic
        fun topLevel(name: String): FqNameUnsafe {
            return FqNameUnsafe(name)
        }
    }
}
