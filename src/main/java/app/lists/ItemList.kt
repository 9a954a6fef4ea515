package app.lists

/**
 * A growable list that keeps what is added, in order.
 */
class ItemList<T> : ArrayList<T>()
