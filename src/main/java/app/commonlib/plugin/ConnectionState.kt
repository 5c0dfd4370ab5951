package app.commonlib.plugin

/** The state of the plug-in's binding to its peer service. */
enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, PERMISSION_REJECTED }
