package app.lambda

import app.coroutine.RestrictedContinuationBase
import kotlin.coroutines.Continuation

/**
 * Restricted continuation that hands back the value it is resumed with.
 *
 * @param completion continuation for storing result; must be `null` or have `EmptyCoroutineContext`
 *
 * @throws IllegalArgumentException if [completion] is non-null with a context other than `EmptyCoroutineContext` (thrown by superclass constructor)
 *
 * @see SuspendingLambdaInvoker
 * @see app.coroutine.RestrictedContinuationBase for the superclass implementation
 */
internal class RestrictedLambdaInvoker(
    completion: Continuation<Any?>?
) : RestrictedContinuationBase(completion) {
    /**
     * Called when the coroutine resumes execution.
     *
     * Throws if the result is a failure, otherwise returns its value.
     *
     * @param result the successful result or failure passed to resume
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failure result is rethrown rather than returned, so its exception reaches whoever
        // resumed this continuation; a success value passes through unchanged, null included.
        return result.getOrThrow()
    }

}
