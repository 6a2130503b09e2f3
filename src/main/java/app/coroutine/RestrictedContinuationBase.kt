package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Base class for [BaseContinuationImpl] with restricted suspension: the completion, if any,
 * must run in [EmptyCoroutineContext], and this continuation's context is always [EmptyCoroutineContext].
 */
internal abstract class RestrictedContinuationBase(
    completion: Continuation<Any?>?
) : BaseContinuationImpl(completion) {
    init {
        // Reference check against the EmptyCoroutineContext singleton; any other completion
        // context fails with IllegalArgumentException during construction.
        require(completion == null || completion.context === EmptyCoroutineContext) {
            "Coroutines with restricted suspension must have EmptyCoroutineContext"
        }
    }

    override public final val context: CoroutineContext
        get() = EmptyCoroutineContext
}
