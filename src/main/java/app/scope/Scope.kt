package app.scope

/**
 * A scope of members. Empty is the empty scope; its single INSTANCE is the one that
 * filterScopes drops.
 */
interface Scope {

    class Empty private constructor() : Scope {
        companion object {
            @JvmField
            val INSTANCE: Scope = Empty()
        }
    }
}
