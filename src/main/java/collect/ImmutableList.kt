/*
 * Keeps a copied list behind a read-only List view that delegates every List call to it; copyOf
 * returns an ImmutableList argument as is instead of copying.
 */
package collect

/** A list that cannot be changed after it is built. */
class ImmutableList<out E> private constructor(private val items: List<E>) : List<E> by items {
    fun readOnlyIterator(): Iterator<E> = items.iterator()

    override fun equals(other: Any?) = items == other

    override fun hashCode() = items.hashCode()

    override fun toString() = items.toString()

    companion object {
        @JvmStatic
        fun <E> copyOf(items: Iterable<E>): ImmutableList<E> =
            items as? ImmutableList<E> ?: ImmutableList(items.toList())
    }
}
