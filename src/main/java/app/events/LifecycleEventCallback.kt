package app.events

/**
 * What an [app.callbacks.LifecycleListener] receives on resume and pause.
 */
interface LifecycleEventCallback
