/*
 * Contract for attach and detach notifications, each given an ActivityEventCallback.
 */
package app.callbacks

import app.events.ActivityEventCallback

interface ActivityResultListener {
    fun onAttached(binding: ActivityEventCallback)

    fun onDetach(binding: ActivityEventCallback)
}
