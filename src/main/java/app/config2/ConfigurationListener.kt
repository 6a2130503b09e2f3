package app.config2

import android.content.res.Configuration
import app.pool.Consumer

/**
 * Listener interface for configuration changes.
 */
interface ConfigurationListener {
    /**
     * Adds a configuration listener.
     *
     * @param listener The listener to add.
     */
    fun addListener(listener: Consumer<Configuration>)

    /**
     * Removes a configuration listener.
     *
     * @param listener The listener to remove.
     */
    fun removeListener(listener: Consumer<Configuration>)
}
