package app.text

/**
 * A fully qualified, dotted name such as "java.lang.Object"; the root package is "". Equal text
 * means equal names.
 */
class FqName(private val fqName: String) {

    override fun equals(other: Any?): Boolean {
        return other is FqName && fqName == other.fqName
    }

    override fun hashCode(): Int {
        return fqName.hashCode()
    }

    override fun toString() = fqName
}
