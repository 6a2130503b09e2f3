/*
 * Contract for resume and pause notifications, each given a LifecycleEventCallback.
 */
package app.callbacks

import app.events.LifecycleEventCallback

interface LifecycleListener {
    fun onResume(reason: LifecycleEventCallback)

    fun onPause(reason: LifecycleEventCallback)
}
