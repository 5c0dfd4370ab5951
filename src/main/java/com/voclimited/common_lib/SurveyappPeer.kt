/*
 * Adds to the shared Nearby peer advertising under its peer id and a switch for accepting incoming
 * connections. initialize must come first. After the base setup it creates a low-importance
 * notification channel, starts itself so that it keeps running without bindings, and moves to the
 * foreground with a notification naming the peer. Advertising passes the shared
 * connectionLifecycleCallback, so a manager's invite goes through NearbyPeer's accept-or-reject
 * rule, which reads acceptingInvites.
 */
package com.voclimited.common_lib

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import app.commonlib.plugin.NearbyPeer
import app.commonlib.plugin.SurveyappPeerServiceBinder
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.Strategy
import io.flutter.plugin.common.MethodChannel

/**
 * The survey app's peer: a bound service, in the foreground while initialized, that advertises
 * over Nearby Connections under its peer id and accepts invites from a manager app while
 * accepting is on.
 */
class SurveyappPeer : NearbyPeer() {
    private var advertising = false

    override fun onBind(intent: Intent?) = SurveyappPeerServiceBinder(this)

    override fun initialize(connectionsClient: ConnectionsClient, peerId: String, methodChannel: MethodChannel) {
        super.initialize(connectionsClient, peerId, methodChannel)
        val channel = NotificationChannel("surveyapp_peer", "Survey app peer", NotificationManager.IMPORTANCE_LOW)
        // The channel has to exist before the foreground notification is posted on it.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        startService(Intent(this, SurveyappPeer::class.java))
        startForeground(
            1,
            Notification.Builder(this, channel.id)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("Survey app peer $peerId")
                .build()
        )
    }

    /** False when it already advertises. */
    fun startAdvertising(): Boolean {
        if (advertising) return false
        // Set before the asynchronous start and reset by the failure listener, the same scheme as
        // the manager's browsing flag.
        advertising = true
        connectionsClient.startAdvertising(
            peerId,
            SERVICE_ID,
            connectionLifecycleCallback,
            AdvertisingOptions.Builder().setStrategy(Strategy.P2P_STAR).build()
        ).addOnFailureListener { advertising = false }
        return true
    }

    /** False when it does not advertise. */
    fun stopAdvertising(): Boolean {
        if (!advertising) return false
        connectionsClient.stopAdvertising()
        advertising = false
        return true
    }

    fun isAdvertising() = advertising

    fun startAcceptingNewInvites() {
        // Read in onConnectionInitiated, so it affects only connections initiated after the
        // change; connections already made stay.
        acceptingInvites = true
    }

    fun stopAcceptingNewInvites() {
        acceptingInvites = false
    }
}
