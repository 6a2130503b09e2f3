package pluginregistry

/** A part that the plug-in registry registers; nothing in the app says more of it. */
class ChannelFactory
