/*
 * Provides small collection helpers: merge joins two collections without duplicates, and
 * filterScopes copies scopes into an ItemList, leaving out nulls and the Empty instance.
 */
package app.collections

import app.lists.ItemList
import app.scope.Scope

/**
 * Returns one input unchanged when the other adds nothing, and mutates collection1 in place when
 * it is already a LinkedHashSet. Otherwise it copies into a new set in first-seen order, so [a, b]
 * with [b, c] gives {a, b, c}.
 */
fun <T> merge(collection1: Collection<T>?, collection: Collection<T>): Collection<T>? {
    if (collection.isEmpty()) {
        return collection1
    }
    if (collection1 == null) {
        return collection
    }
    if (collection1 is LinkedHashSet<T>) {
        collection1.addAll(collection)
        return collection1
    }
    val linkedHashSet: LinkedHashSet<T> = LinkedHashSet<T>(collection1)
    linkedHashSet.addAll(collection)
    return linkedHashSet
}

fun filterScopes(scopes: Iterable<Scope?>): ItemList<Scope> {
    val list = ItemList<Scope>()
    val iterator = scopes.iterator()
    while (iterator.hasNext()) {
        val next = iterator.next()
        // Nulls and the Empty singleton are dropped; the identity check matches only that
        // exact instance.
        if (next != null && next !== Scope.Empty.INSTANCE) {
            list.add(next)
        }
    }
    return list
}
