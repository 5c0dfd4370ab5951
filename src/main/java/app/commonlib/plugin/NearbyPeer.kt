/*
 * Shared base for both peer services, holding the Nearby client, the local peer id and the method
 * channel that initialize sets. All three are lateinit, so initialize must run before any other
 * call. Connections from both advertising and inviting go through connectionLifecycleCallback,
 * which records each endpoint's name in peerIds and, on success, adds the endpoint to connected.
 * sendMessage and disconnect look a peer id up among the connected endpoints only. Every status
 * change and incoming payload is reported to Dart with the remote peer id.
 */
package app.commonlib.plugin

import android.app.Service
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import io.flutter.plugin.common.MethodChannel

/**
 * What the survey app peer and the manager app peer share: Nearby connections to peers, named by
 * the peer id that each app gives to its init (its name over Nearby), and the messages between
 * them. Received messages and connection changes reach Dart on the method channel.
 */
abstract class NearbyPeer : Service() {
    companion object {
        /**
         * Advertising and discovery see each other only under the same id; both subclasses pass
         * this one.
         */
        const val SERVICE_ID = "app.commonlib.surveyapp"
    }

    protected lateinit var connectionsClient: ConnectionsClient
    protected lateinit var peerId: String
    private lateinit var methodChannel: MethodChannel

    /** Whether an incoming connection, an invite, is accepted. */
    protected var acceptingInvites = false

    /** The peer id of each endpoint that is connecting or connected. */
    private val peerIds = HashMap<String, String>()
    /**
     * Holds only endpoints whose connection succeeded; peerIds also holds endpoints still in
     * progress, so only this set is searched when sending or disconnecting.
     */
    private val connected = HashSet<String>()

    open fun initialize(connectionsClient: ConnectionsClient, peerId: String, methodChannel: MethodChannel) {
        this.connectionsClient = connectionsClient
        this.peerId = peerId
        this.methodChannel = methodChannel
    }

    protected val connectionLifecycleCallback = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
            peerIds[endpointId] = connectionInfo.endpointName
            // Outgoing requests, which come from invitePeer, are always accepted; incoming ones
            // are accepted only while acceptingInvites is on.
            if (!connectionInfo.isIncomingConnection || acceptingInvites) {
                connectionsClient.acceptConnection(endpointId, payloadCallback)
            } else {
                connectionsClient.rejectConnection(endpointId)
            }
            // Also reported when this side rejects. The name was stored first so that the status
            // carries it, and the failed result that follows reports rejected.
            peerStatus(endpointId, "connecting")
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            if (result.status.isSuccess) {
                connected += endpointId
                peerStatus(endpointId, "connected")
            } else {
                peerStatus(endpointId, "rejected")
                // Removed only after reporting, since peerStatus reads the name from peerIds.
                peerIds -= endpointId
            }
        }

        override fun onDisconnected(endpointId: String) {
            connected -= endpointId
            peerStatus(endpointId, "disconnected")
            // As with a rejection, the name is dropped only after the status that needs it has
            // gone out.
            peerIds -= endpointId
        }
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // The bytes are turned into text, the counterpart of sendMessage's toByteArray; the
            // peer id is null if the endpoint was never recorded.
            methodChannel.invokeMethod(
                "surveyapp_p2p_message",
                mapOf("peerId" to peerIds[endpointId], "message" to String(payload.asBytes()!!))
            )
        }
    }

    private fun peerStatus(endpointId: String, status: String) = methodChannel.invokeMethod(
        "surveyapp_p2p_peer_status",
        mapOf("peerId" to peerIds[endpointId], "status" to status)
    )

    /**
     * Gives the first connected endpoint whose recorded name equals the peer id, or null when none
     * is connected under that name.
     */
    private fun endpointOf(peerId: String) = connected.find { peerIds[it] == peerId }

    /** Replies once Nearby reports the message sent, or with an error. */
    fun sendMessage(peerId: String, message: String, result: MethodChannel.Result) {
        val endpointId = endpointOf(peerId)
            ?: return result.error("peer_not_connected", "$peerId is not connected", null)
        // result is answered from the send task's listeners, so the Dart call waits for the
        // outcome of the send.
        connectionsClient.sendPayload(endpointId, Payload.fromBytes(message.toByteArray()))
            .addOnSuccessListener { result.success(true) }
            .addOnFailureListener { result.error("send_failed", it.message, null) }
    }

    private fun drop(endpointId: String) {
        connectionsClient.disconnectFromEndpoint(endpointId)
        // Invoked directly so that, within this call, the endpoint leaves both sets and Dart is
        // told disconnected.
        connectionLifecycleCallback.onDisconnected(endpointId)
    }

    /** Drops the connection to one peer; false when it is not connected. */
    fun disconnect(peerId: String): Boolean {
        drop(endpointOf(peerId) ?: return false)
        return true
    }

    /** Drops every connection. */
    fun disconnect() {
        // Copied first because drop removes entries from connected while the loop runs.
        connected.toList().forEach(::drop)
    }
}
