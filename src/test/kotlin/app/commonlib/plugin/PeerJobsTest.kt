/*
 * Drives two peers, tagged s and m, through scripted command lines and compares what they print
 * against expected traces. Each command is a tag followed by a channel:method call with optional
 * JSON arguments, a permission grant or deny, or listen. Replies read "-> success value" or "->
 * error code message", and events sent to Dart read "dart channel payload". State carries over
 * between run calls within one test, so later assertions rely on earlier setup such as a granted
 * permission or an initialized peer.
 */
package app.commonlib.plugin

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The run calls below come from HostTest and return the printed lines that each assertion
 * compares.
 */
class PeerJobsTest : HostTest() {
    /**
     * The s side's init waits on this permission being granted, while the m side's init in these
     * tests answers starting without any grant.
     */
    private val location = "android.permission.ACCESS_FINE_LOCATION"

    /**
     * The four init calls are answered in order with requesting_permission, permission_denied,
     * starting and running, so a repeated init reports the current state rather than failing;
     * getServiceStatus moves from disconnected to running over the same script.
     */
    @Test
    fun surveyappPeerStartsAfterThePermission() = assertEquals(
        listOf(
            "s surveyapp:hasSurveyappP2pSupport -> success true",
            "s surveyapp:getServiceStatus -> success disconnected",
            "s surveyapp:initSurveyappPeer -> success requesting_permission",
            "s surveyapp:initSurveyappPeer -> success permission_denied",
            "s surveyapp:initSurveyappPeer -> success starting",
            "s dart surveyapp_p2p_service_status running",
            "s surveyapp:getServiceStatus -> success running",
            "s surveyapp:initSurveyappPeer -> success running"
        ),
        run(
            "s surveyapp:hasSurveyappP2pSupport",
            "s surveyapp:getServiceStatus",
            """s surveyapp:initSurveyappPeer {"peerId": "s1"}""",
            """s surveyapp:initSurveyappPeer {"peerId": "s1"}""",
            "s deny $location",
            """s surveyapp:initSurveyappPeer {"peerId": "s1"}""",
            "s grant $location",
            "s surveyapp:getServiceStatus",
            """s surveyapp:initSurveyappPeer {"peerId": "s1"}"""
        )
    )

    /**
     * The four commands yield just two lines: listen and the CAMERA grant print nothing, and the
     * init's only reply is starting, followed by the running event, so the init is neither
     * answered early with requesting_permission nor dropped.
     */
    @Test
    fun initQueuedBehindTheCameraRequestIsReplayed() = assertEquals(
        listOf("s surveyapp:initSurveyappPeer -> success starting", "s dart surveyapp_p2p_service_status running"),
        run(
            "s listen",
            """s surveyapp:initSurveyappPeer {"peerId": "s1"}""",
            "s grant android.permission.CAMERA",
            "s grant $location"
        )
    )

    /**
     * Before init, startAdvertisingPeer throws, and the channel turns the exception into code
     * error with its toString as the message, which gives the first expected line. Right after
     * init, isAdvertisingPeer is already true, so init starts advertising. The filter drops dart
     * events and init replies so that only these calls are compared, and sendMessage to an id that
     * never connected fails with peer_not_connected.
     */
    @Test
    fun surveyappPeerAdvertisesAndSendsOnlyToConnectedPeers() = assertEquals(
        listOf(
            "s surveyapp:startAdvertisingPeer -> error error java.lang.NullPointerException",
            "s surveyapp:isAdvertisingPeer -> success true",
            "s surveyapp:stopAdvertisingPeer -> success true",
            "s surveyapp:isAdvertisingPeer -> success false",
            "s surveyapp:startAdvertisingPeer -> success true",
            "s surveyapp:sendMessage -> error peer_not_connected m1 is not connected"
        ),
        run(
            "s surveyapp:startAdvertisingPeer",
            "s grant $location",
            """s surveyapp:initSurveyappPeer {"peerId": "s1"}""",
            "s surveyapp:isAdvertisingPeer",
            "s surveyapp:stopAdvertisingPeer",
            "s surveyapp:isAdvertisingPeer",
            "s surveyapp:startAdvertisingPeer",
            """s surveyapp:sendMessage {"peerId": "m1", "message": "hi"}"""
        ).filter { "dart" !in it && "initSurveyappPeer" !in it }
    )

    @Test
    fun managerAppInvitesBrowsedSurveyPeerAndTheyTalk() {
        // Sets up the s side with permission and peer id s1 first, so that fetchBrowsedPeers below
        // has s1 to list.
        run("s grant $location", """s surveyapp:initSurveyappPeer {"peerId": "s1"}""")
        // The m side needs no permission step, since its init answers starting at once; invitePeer
        // with an id that was never browsed answers false rather than an error.
        assertEquals(
            listOf(
                "m manager_app:hasSurveyappP2pSupport -> success true",
                "m manager_app:getServiceStatus -> success disconnected",
                "m manager_app:initManagerAppPeer -> success starting",
                "m dart surveyapp_p2p_service_status running",
                "m manager_app:getServiceStatus -> success running",
                "m manager_app:startBrowsingForPeers -> success true",
                "m manager_app:isBrowsingForPeers -> success true",
                "m manager_app:fetchBrowsedPeers -> success [{id: s1, name: s1}]",
                "m manager_app:invitePeer -> success false"
            ),
            run(
                "m manager_app:hasSurveyappP2pSupport",
                "m manager_app:getServiceStatus",
                """m manager_app:initManagerAppPeer {"peerId": "m1"}""",
                "m manager_app:getServiceStatus",
                "m manager_app:startBrowsingForPeers",
                "m manager_app:isBrowsingForPeers",
                "m manager_app:fetchBrowsedPeers",
                """m manager_app:invitePeer {"peerId": "nobody"}"""
            )
        )
        // Once s accepts invites, the invite succeeds and both sides report connecting, then
        // connected. Each message arrives as a dart event on the other side, listed before the
        // sender's own true reply. disconnectLocalPeer leaves both sides reporting disconnected,
        // and after stopBrowsingForPeers the browsed list is empty.
        assertEquals(
            listOf(
                "s surveyapp:startAcceptingNewInvites -> success true",
                "m manager_app:invitePeer -> success true",
                "m dart surveyapp_p2p_peer_status {peerId: s1, status: connecting}",
                "s dart surveyapp_p2p_peer_status {peerId: m1, status: connecting}",
                "s dart surveyapp_p2p_peer_status {peerId: m1, status: connected}",
                "m dart surveyapp_p2p_peer_status {peerId: s1, status: connected}",
                "s dart surveyapp_p2p_message {peerId: m1, message: start}",
                "m manager_app:sendMessage -> success true",
                "m dart surveyapp_p2p_message {peerId: s1, message: started}",
                "s surveyapp:sendMessage -> success true",
                "m dart surveyapp_p2p_peer_status {peerId: s1, status: disconnected}",
                "m manager_app:disconnectLocalPeer -> success true",
                "s dart surveyapp_p2p_peer_status {peerId: m1, status: disconnected}",
                "m manager_app:stopBrowsingForPeers -> success true",
                "m manager_app:isBrowsingForPeers -> success false",
                "m manager_app:fetchBrowsedPeers -> success []"
            ),
            run(
                "s surveyapp:startAcceptingNewInvites",
                """m manager_app:invitePeer {"peerId": "s1"}""",
                """m manager_app:sendMessage {"peerId": "s1", "message": "start"}""",
                """s surveyapp:sendMessage {"peerId": "m1", "message": "started"}""",
                """m manager_app:disconnectLocalPeer {"peerId": "s1"}""",
                "m manager_app:stopBrowsingForPeers",
                "m manager_app:isBrowsingForPeers",
                "m manager_app:fetchBrowsedPeers"
            )
        )
    }

    @Test
    fun repeatedInitKeepsTheConnections() {
        // Builds a live connection between s1 and m1 without asserting on its output.
        run(
            "s grant $location",
            """s surveyapp:initSurveyappPeer {"peerId": "s1"}""",
            "s surveyapp:startAcceptingNewInvites",
            """m manager_app:initManagerAppPeer {"peerId": "m1"}""",
            "m manager_app:startBrowsingForPeers",
            """m manager_app:invitePeer {"peerId": "s1"}"""
        )
        // A second init on peers that are already running answers running, and the existing
        // connection still carries a message from m to s.
        assertEquals(
            listOf(
                "s surveyapp:initSurveyappPeer -> success running",
                "m manager_app:initManagerAppPeer -> success running",
                "s dart surveyapp_p2p_message {peerId: m1, message: start}",
                "m manager_app:sendMessage -> success true"
            ),
            run(
                """s surveyapp:initSurveyappPeer {"peerId": "s1"}""",
                """m manager_app:initManagerAppPeer {"peerId": "m1"}""",
                """m manager_app:sendMessage {"peerId": "s1", "message": "start"}"""
            )
        )
    }
}
