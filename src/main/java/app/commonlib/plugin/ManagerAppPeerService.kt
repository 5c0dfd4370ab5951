/*
 * Runs Nearby discovery for endpoints advertising under SERVICE_ID and keeps the name each one
 * advertises, by endpoint, adding on found and removing on lost. The browsing flag guards start
 * and stop, so a repeated call returns false, and the flag is reset if discovery fails to start.
 * invitePeer looks an endpoint up by that name and passes NearbyPeer's connectionLifecycleCallback
 * to Nearby, so acceptance, status reports and messages follow the shared path there.
 */
package app.commonlib.plugin

import android.content.Intent
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Strategy

/**
 * The manager app's peer: a bound service that browses for survey app peers over Nearby
 * Connections, invites them and exchanges messages with them.
 */
class ManagerAppPeerService : NearbyPeer() {
    private var browsing = false

    /** The peer id of each survey app peer found, by endpoint. */
    private val browsedPeers = LinkedHashMap<String, String>()

    override fun onBind(intent: Intent?) = ManagerAppPeerServiceBinder(this)

    private val discoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            browsedPeers[endpointId] = info.endpointName
        }

        override fun onEndpointLost(endpointId: String) {
            browsedPeers -= endpointId
        }
    }

    /** False when it already browses. */
    fun startBrowsingForPeers(): Boolean {
        if (browsing) return false
        // Set before the asynchronous start completes so a second call returns false at once; the
        // failure listener turns it back off.
        browsing = true
        connectionsClient.startDiscovery(
            SERVICE_ID,
            discoveryCallback,
            DiscoveryOptions.Builder().setStrategy(Strategy.P2P_STAR).build()
        ).addOnFailureListener { browsing = false }
        return true
    }

    /** False when it does not browse. */
    fun stopBrowsingForPeers(): Boolean {
        if (!browsing) return false
        connectionsClient.stopDiscovery()
        browsing = false
        // Emptied so fetchBrowsedPeers returns nothing until a new browse finds peers again.
        browsedPeers.clear()
        return true
    }

    fun isBrowsingForPeers() = browsing

    /**
     * Both id and name are the advertised endpoint name, which is the peer id that a survey app
     * advertises under; the LinkedHashMap keeps the order in which peers were found.
     */
    fun fetchBrowsedPeers() = browsedPeers.values.map { mapOf("id" to it, "name" to it) }

    /** Asks a browsed peer to connect; false when no such peer was found. */
    fun invitePeer(peerId: String): Boolean {
        // Linear search by value: if two endpoints advertise the same name, the one found first is
        // invited.
        val endpointId = browsedPeers.entries.find { it.value == peerId }?.key ?: return false
        // this.peerId is the local name sent to the other side; the outcome arrives on
        // connectionLifecycleCallback.
        connectionsClient.requestConnection(this.peerId, endpointId, connectionLifecycleCallback)
        return true
    }
}
