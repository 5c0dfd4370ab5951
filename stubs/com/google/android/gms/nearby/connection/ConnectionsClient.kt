// Stand-in for Google Nearby Connections' ConnectionsClient (a radio service of the device): one in-process
// medium. Clients of the same application find each other by service id, connect once both sides accept,
// and pass byte payloads. Callbacks arrive on the main thread, results as Tasks.
package com.google.android.gms.nearby.connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Nearby's ConnectionsClient is an interface obtained through Nearby; here it is a class whose
 * instances all register in one shared list.
 */
class ConnectionsClient internal constructor(private val app: Context) {
    private class Advert(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)

    /** One side of a connection: accepted is null until this side decides. */
    private class Link(val peer: ConnectionsClient, val callback: ConnectionLifecycleCallback) {
        var accepted: Boolean? = null
        var connected = false
        var payloads: PayloadCallback? = null
    }

    private val id = "endpoint${clients.size + 1}"
    private var advert: Advert? = null
    private var discovery: Pair<String, EndpointDiscoveryCallback>? = null
    private val links = HashMap<String, Link>()

    init {
        clients += this
    }

    /**
     * Only clients built on the same application Context see each other here, whereas Nearby
     * reaches endpoints on other devices.
     */
    private fun others() = clients.filter { it !== this && it.app === app }

    /**
     * The options are ignored, and a second call replaces the advert, whereas Nearby fails with
     * STATUS_ALREADY_ADVERTISING until stopAdvertising is called.
     */
    fun startAdvertising(
        name: String,
        serviceId: String,
        callback: ConnectionLifecycleCallback,
        options: AdvertisingOptions
    ): Task<Void> {
        advert = Advert(name, serviceId, callback)
        others().forEach { it.found(this) }
        return done()
    }

    fun stopAdvertising() {
        val serviceId = advert?.serviceId ?: return
        advert = null
        others().forEach { other ->
            other.discovery?.takeIf { it.first == serviceId }?.let { post { it.second.onEndpointLost(id) } }
        }
    }

    /**
     * The options are ignored, and a second call replaces the discovery, whereas Nearby fails with
     * STATUS_ALREADY_DISCOVERING.
     */
    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
        discovery = serviceId to callback
        others().forEach { found(it) }
        return done()
    }

    fun stopDiscovery() {
        discovery = null
    }

    /** Tells this client's discovery of [advertiser], if it advertises the service that this one looks for. */
    private fun found(advertiser: ConnectionsClient) {
        val (serviceId, callback) = discovery ?: return
        val advert = advertiser.advert?.takeIf { it.serviceId == serviceId } ?: return
        post { callback.onEndpointFound(advertiser.id, DiscoveredEndpointInfo(serviceId, advert.name)) }
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        val target = others().find { it.id == endpointId && it.advert != null }
            ?: return done(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        val advert = target.advert!!
        links[endpointId] = Link(target, callback)
        target.links[id] = Link(this, advert.callback)
        post {
            callback.onConnectionInitiated(endpointId, ConnectionInfo(advert.name, false))
            advert.callback.onConnectionInitiated(id, ConnectionInfo(name, true))
        }
        return done()
    }

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback) = decide(endpointId, true, payloadCallback)

    fun rejectConnection(endpointId: String) = decide(endpointId, false, null)

    private fun decide(endpointId: String, accept: Boolean, payloadCallback: PayloadCallback?): Task<Void> {
        val mine = links[endpointId] ?: return done(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        val theirs = mine.peer.links[id]!!
        mine.accepted = accept
        mine.payloads = payloadCallback
        if (theirs.accepted == null) return done()
        val code = if (accept && theirs.accepted!!) ConnectionsStatusCodes.STATUS_OK
        else ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED
        if (code == ConnectionsStatusCodes.STATUS_OK) {
            mine.connected = true
            theirs.connected = true
        } else {
            links.remove(endpointId)
            mine.peer.links.remove(id)
        }
        post {
            mine.callback.onConnectionResult(endpointId, ConnectionResolution(Status(code)))
            theirs.callback.onConnectionResult(id, ConnectionResolution(Status(code)))
        }
        return done()
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
        val mine = links[endpointId]?.takeIf { it.connected } ?: return done(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        val theirs = mine.peer.links[id]!!
        post { theirs.payloads!!.onPayloadReceived(id, payload) }
        return done()
    }

    /** The other side is told; this side is not, as with Nearby. */
    fun disconnectFromEndpoint(endpointId: String) {
        val mine = links.remove(endpointId) ?: return
        mine.peer.links.remove(id)?.let { post { it.callback.onDisconnected(id) } }
    }

    private companion object {
        val clients = ArrayList<ConnectionsClient>()
        fun post(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

        fun done(code: Int = ConnectionsStatusCodes.STATUS_OK): Task<Void> =
            if (code == ConnectionsStatusCodes.STATUS_OK) Tasks.forResult(null)
            else Tasks.forException(ApiException(Status(code, "Nearby status $code")))
    }
}
