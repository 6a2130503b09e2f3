package app.coroutine

import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * A continuation whose step is [invokeSuspend]: resuming it runs the step and hands the step's value,
 * or the exception it threw, on to [completion], unless the step suspended again.
 */
internal abstract class BaseContinuationImpl(
    val completion: Continuation<Any?>?
) : Continuation<Any?>, Serializable {

    final override fun resumeWith(result: Result<Any?>) {
        var step = this
        var input = result
        // Completions that are themselves steps run in this loop rather than by recursion.
        while (true) {
            val next = step.completion!!
            val output = try {
                val value = step.invokeSuspend(input)
                if (value === COROUTINE_SUSPENDED) return
                Result.success(value)
            } catch (e: Throwable) {
                Result.failure(e)
            }
            step.releaseIntercepted()
            if (next !is BaseContinuationImpl) {
                next.resumeWith(output)
                return
            }
            step = next
            input = output
        }
    }

    protected abstract fun invokeSuspend(result: Result<Any?>): Any?

    protected open fun releaseIntercepted() {
    }

    override fun toString(): String = "Continuation at ${javaClass.name}"
}
