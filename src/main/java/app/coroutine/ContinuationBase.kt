package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Base class for continuations that carry a coroutine context.
 *
 * The context defaults to the context of the [completion] continuation.
 *
 * @property contextOrNull the coroutine context; reading [context] while it is `null` throws
 *
 * @see BaseContinuationImpl for the superclass implementation
 */
internal abstract class ContinuationBase(
    completion: Continuation<Any?>?,
    private val contextOrNull: CoroutineContext?
) : BaseContinuationImpl(completion) {
    /**
     * Convenience constructor that uses the completion's context.
     *
     * @param completion continuation to resume with result
     */
    constructor(completion: Continuation<Any?>?) : this(completion, completion?.context)

    /**
     * Transient, so serialization never carries the intercepted wrapper and a deserialized
     * instance starts with null.
     */
    @Transient
    private var intercepted: Continuation<Any?>? = null

    /**
     * Throws NullPointerException when built with a null context, for example through the
     * one-argument constructor with a null completion.
     */
    override val context: CoroutineContext
        get() = contextOrNull!!

    /**
     * Hands the intercepted continuation, if any, back to the context's [ContinuationInterceptor]
     * and marks this continuation as completed.
     */
    override fun releaseIntercepted() {
        val intercepted = this.intercepted
        // Release is skipped when nothing was intercepted or when the interceptor handed back this
        // same continuation.
        if (intercepted != null && intercepted !== this) {
            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(intercepted)
        }
        // Update field value after release in any case.
        this.intercepted = CompletedContinuation
    }
}
