/*
 * Declares a functional interface for zero-argument callbacks returning R.
 */
package app.func

fun interface Lambda0<R: Any?>: kotlin.Function<R> {
    operator fun invoke(): R
}
