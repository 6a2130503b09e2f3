/*
 * Function type over four parameters that declares no invoke member.
 */
package app.func

interface Lambda4<P1: Any?, P2: Any?, P3: Any?, P4: Any?, R: Any?>: kotlin.Function<R>
