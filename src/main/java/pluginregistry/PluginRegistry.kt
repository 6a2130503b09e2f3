/*
 * Holds a nullable app context; first access to the object registers three objects with
 * ServiceHelper, in order.
 */
package pluginregistry

import android.content.Context
import channels.ChannelHandler
import registry.ServiceHelper

object PluginRegistry {

    var appContext: Context? = null

    init {
        ServiceHelper.register(ChannelBinder())
        ServiceHelper.register(ChannelHandler(1))
        ServiceHelper.register(ChannelFactory())
    }

}
