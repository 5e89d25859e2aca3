package util

/** Accepts one value (code 21). */
fun interface ValueConsumer<T> {
    fun accept(value: T)
}
