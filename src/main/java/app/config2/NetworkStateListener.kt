/*
 * Contract for starting and stopping watching on behalf of a StateCallback.
 */
package app.config2

import app.embedding.StateCallback

interface NetworkStateListener {
    fun startWatching(listener: StateCallback)

    fun stopWatching(listener: StateCallback)
}
