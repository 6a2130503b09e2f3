package jallevo

import java.lang.reflect.Method

/**
 * Attaches a suppressed exception to a throwable through a reflectively
 * looked-up `Throwable.addSuppressed`; does nothing when the runtime lacks it.
 */
public open class ThrowableSuppressor {

    /**
     * Adds [exception] to [cause] as a suppressed exception if
     * `addSuppressed` was found, otherwise does nothing.
     */
    public open fun suppress(cause: Throwable, exception: Throwable) {
        AddSuppressedHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * `Throwable.addSuppressed(Throwable)` if the runtime has it, else null.
     */
    private object AddSuppressedHolder {
        /**
         * Looked up once, when the holder is first touched; any lookup failure leaves null, which
         * makes suppress a no-op.
         */
        val addSuppressedMethod: Method? = runCatching {
            Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
        }.getOrNull()
    }
}
