package app.events

/**
 * The binding handed to an [app.callbacks.ActivityResultListener] when it is attached and detached.
 */
interface ActivityEventCallback
