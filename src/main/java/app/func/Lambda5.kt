/*
 * Function type over five parameters that declares no invoke member.
 */
package app.func

interface Lambda5<P1: Any?, P2: Any?, P3: Any?, P4: Any?, P5: Any?, R: Any?>: kotlin.Function<R>
