package registry

import app.func.Lambda0
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the parts registered with it, and makes lazily built values. */
object ServiceHelper {
    private val registered = CopyOnWriteArrayList<Any>()

    fun register(part: Any) {
        registered.add(part)
    }

    fun lazy(initializer: Lambda0<*>): Lazy = Lazy(initializer)

    /** A value built by its initializer on the first getValue, once. */
    class Lazy(initializer: Lambda0<*>) {
        private val value = kotlin.lazy { initializer.invoke() }

        fun getValue(): Any? = value.value
    }
}
