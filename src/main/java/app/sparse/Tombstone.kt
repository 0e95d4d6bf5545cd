/*
 * The marker that a removed slot of IntObjectSparseArray holds; compared by identity.
 */
package app.sparse

object Tombstone {
    @JvmField
    val REMOVED = Any()
}
