package collect

/** Shared empty message parts. */
object RawMessage {
    @JvmField val EMPTY: ImmutableList<Nothing> = ImmutableList.copyOf(emptyList())
}
