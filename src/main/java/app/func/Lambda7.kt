/*
 * Function type over seven parameters that declares no invoke member.
 */
package app.func

interface Lambda7<P1: Any?, P2: Any?, P3: Any?, P4: Any?, P5: Any?, P6: Any?, P7: Any?, R: Any?>: kotlin.Function<R>
