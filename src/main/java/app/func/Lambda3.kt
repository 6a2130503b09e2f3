/*
 * Functional interface whose invoke takes three arguments and returns R.
 */
package app.func

fun interface Lambda3<P1: Any?, P2: Any?, P3: Any?, R: Any?>: kotlin.Function<R> {
    operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
