package app.scope

/**
 * A scope of members. MediaIndex is the empty scope; its single INSTANCE is the one that
 * filterScopes drops.
 */
interface Scope {

    class MediaIndex private constructor() : Scope {
        companion object {
            @JvmField
            val INSTANCE: Scope = MediaIndex()
        }
    }
}
