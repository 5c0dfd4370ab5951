// Stand-in for Google Nearby Connections' callbacks and values: the members that the peers use.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

/**
 * Nearby's PayloadCallback also declares an abstract onPayloadTransferUpdate that real subclasses
 * must override; this stub has only onPayloadReceived.
 */
abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
}

class ConnectionInfo(val endpointName: String, val isIncomingConnection: Boolean)

class ConnectionResolution(val status: Status)

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

class Payload private constructor(private val bytes: ByteArray) {
    fun asBytes(): ByteArray? = bytes

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray) = Payload(bytes)
    }
}

object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_CONNECTION_REJECTED = 8004
    const val STATUS_ENDPOINT_UNKNOWN = 8011
}

/**
 * Nearby also offers P2P_CLUSTER and P2P_POINT_TO_POINT; this stub has only P2P_STAR.
 */
class Strategy private constructor() {
    companion object {
        @JvmField
        val P2P_STAR = Strategy()
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_STAR
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_STAR
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy)
    }
}
