/*
 * Throws a message-less exception when a condition is false: argument or state.
 */
package checks

/** Precondition checks. */
object Checks {
    @JvmStatic
    fun checkArgument(condition: Boolean) {
        if (!condition) throw IllegalArgumentException()
    }

    @JvmStatic
    fun checkState(condition: Boolean) {
        if (!condition) throw IllegalStateException()
    }
}
