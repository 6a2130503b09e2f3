package app.pool

/** The configuration listeners' consumer is androidx's. */
typealias Consumer<T> = androidx.core.util.Consumer<T>
