package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

/**
 * Base class for [BaseContinuationImpl] whose state-machine [invokeSuspend]
 * implements a suspendable lambda with [arity].
 */
internal abstract class SuspendLambdaBase(
    override public val arity: Int,
    completion: Continuation<Any?>?
) : ContinuationBase(completion), FunctionBase<Any> {
    /**
     * A null completion means this object is the lambda itself; otherwise it is a running
     * continuation and keeps the default rendering.
     */
    override fun toString(): String =
        if (completion == null)
            Reflection.renderLambdaToString(this) // this is lambda
        else
            super.toString() // this is continuation
}
