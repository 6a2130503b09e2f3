package app.embedding

/**
 * A listener that an [app.config2.NetworkStateListener] starts and stops watching for.
 */
interface StateCallback
