package app.lambda

import app.coroutine.ContinuationBase
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Continuation with an explicit coroutine context that hands back the value it is resumed with.
 *
 * @param completion continuation for storing result
 * @param context the coroutine context for this continuation
 *
 * @see RestrictedLambdaInvoker
 * @see app.coroutine.ContinuationBase for the superclass implementation
 */
internal class SuspendingLambdaInvoker(
    completion: Continuation<Any?>?,
    context: CoroutineContext
) : ContinuationBase(completion, context) {
    /**
     * Called when the coroutine resumes execution.
     *
     * Throws if the result is a failure, otherwise returns its value.
     *
     * @param result the successful result or failure passed to resume
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Same contract as the restricted variant: failures rethrow and successes return their
        // value as is. Only the context differs, and it is supplied explicitly here.
        return result.getOrThrow()
    }
}
