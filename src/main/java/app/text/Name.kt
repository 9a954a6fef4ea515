package app.text

/**
 * A single simple name, such as a parameter's name or a class's name without its package.
 */
class Name private constructor(private val name: String) {

    override fun equals(other: Any?): Boolean {
        return other is Name && name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString() = name

    companion object {
        /** The name of an identifier, taken as written. */
        @JvmStatic
        fun identifier(name: String): Name {
            return Name(name)
        }
    }
}
