/*
 * Drives each call the page can make on the P2PBridge object and checks the exact JSON frame the
 * relay receives. Setup starts the relay, builds an activity, calls init with the activity's peer
 * id and waits for onP2PConnected. frameOf then makes one call, waits until the page gets the
 * reply with the same id, and returns that id's frame as text. Connection tests cover a normal
 * close with no reconnect, a relay that is down, and delivery of a private message to a second
 * activity.
 */
package sunrise.web.chat

import android.os.Looper
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's calls into the object registered as P2PBridge, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class P2PBridgeTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var bridge: P2PBridgeJS
    private lateinit var peerId: String

    @Before
    fun connect() {
        relay
        activity = controller.setup().get()
        bridge = shadowOf(activity.webView).getJavascriptInterface("P2PBridge") as P2PBridgeJS
        peerId = activity.webView.peerId
        // init opens the relay connection under this peer id; the await makes every test start
        // connected.
        bridge.init(peerId)
        await("onP2PConnected") { activity.webView.lastJs == "onP2PConnected()" }
    }

    @After
    fun stop() {
        controller.destroy()
    }

    /** Makes one call, waits for its frame at the relay and its reply at the page, and returns the frame. */
    private fun frameOf(id: String, call: P2PBridgeJS.() -> Unit): String {
        bridge.call()
        // Waiting for the reply, not just the frame, means the relay has recorded the call before
        // its frame is looked up.
        await("reply to $id") {
            activity.webView.lastJs.orEmpty().startsWith("onRpcMessageFromNode(") &&
                jsonArgument(activity.webView.lastJs!!).optString("id") == id
        }
        // single fails if no frame or more than one carries this id, so ids must be unique within
        // a test.
        return relay.frames.single { it.optString("id") == id }.toString()
    }

    @Test
    fun connectionOpensWithThePeerIdAndCloseEndsItWithoutReconnect() {
        // The relay keys connections by the peerID query parameter, so this shows init used the
        // given id.
        assertTrue(relay.peers.containsKey(peerId))
        bridge.close()
        // Close code 1000 shows the bridge closed the connection normally.
        await("close at the relay") { relay.closeCodes[peerId] == 1000 }
        assertFalse(relay.peers.containsKey(peerId))
        // Five seconds of looper time plus a real sleep would let any posted reconnect run; the
        // peer still being absent shows close stops retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Thread.sleep(300)
        assertFalse(relay.peers.containsKey(peerId))
    }

    @Test
    fun relayDownGivesAnErrorAndARetry() {
        // Binding port 0 and closing at once yields a port that nothing listens on.
        val closedPort = ServerSocket(0).use { it.localPort }
        val down = P2PBridgeJS(P2PBridge(activity.webView, "ws://127.0.0.1:$closedPort/ws"))
        down.init("nobody")
        await("onP2PError") { activity.webView.lastJs.orEmpty().startsWith("onP2PError(\"") }
        Thread.sleep(200) // onFailure posts its retry just after the error
        // A marker script replaces lastJs, so the next await can only be met by a new error from
        // the retry.
        activity.webView.evaluateJavascript("seen()", null)
        // Advancing the looper lets the posted retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        await("retry's onP2PError") { activity.webView.lastJs.orEmpty().startsWith("onP2PError(\"") }
        Thread.sleep(200) // and the retry's own retry
        down.close()
        // After close, any further retry would overwrite this marker.
        activity.webView.evaluateJavascript("closed()", null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // The marker still being last shows close cancelled the pending retry.
        assertEquals("closed()", activity.webView.lastJs)
    }

    @Test
    fun privateMessagesReachThePeerAndRepliesReachThePage() {
        // Clearing the shared preferences makes the second activity create its own peer id instead
        // of reusing this one.
        activity.getPreferences(0).edit().clear().commit()
        val other = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val otherWebView = other.get().webView
            val otherId = otherWebView.peerId
            (shadowOf(otherWebView).getJavascriptInterface("P2PBridge") as P2PBridgeJS).init(otherId)
            await("other peer connected") { otherWebView.lastJs == "onP2PConnected()" }

            // The relay forwards to the peer named in to, so this checks delivery and that a quote
            // and line break survive the whole path.
            frameOf("m1") { sendMessage(otherId, "hi \"you\"\nbye", "m1") }
            await("message at the other page") { otherWebView.lastJs.orEmpty().startsWith("onIncomingMessageFromWebSocket(") }
            // The text is not JSON, so it reaches the other page as a plain string payload.
            assertEquals(JSONObject().put("from", peerId).put("type", "send_private").put("payload", "hi \"you\"\nbye").toString(),
                jsonArgument(otherWebView.lastJs!!).toString())

            // A payload that parses as JSON is sent as an object, and the sender's id is added as
            // from.
            assertEquals("""{"id":"m2","method":"send_private","params":{"from":"$peerId","to":"admin_news_channel","payload":{"title":"news"}}}""",
                frameOf("m2") { sendMessage("admin_news_channel", """{"title":"news"}""", "m2") })
            // Calls without arguments send no params key at all.
            assertEquals("""{"id":"m3","method":"get_inbox"}""", frameOf("m3") { getInbox("m3") })
            assertEquals("""{"id":"m4","method":"get_online_status","params":{"to":"$otherId"}}""",
                frameOf("m4") { getOnlineStatus(otherId, "m4") })
        } finally {
            other.destroy()
        }
    }

    @Test
    fun groupCalls() {
        // Unlike private messages, a group payload stays a string, with its quotes escaped.
        assertEquals("""{"id":"g1","method":"publish_to_group","params":{"channel_id":"grp","payload":"{\"t\":1}"}}""",
            frameOf("g1") { publishToGroup("grp", """{"t":1}""", "g1") })
        assertEquals("""{"id":"g2","method":"join_group","params":{"channel_id":"grp"}}""", frameOf("g2") { joinGroup("grp", "g2") })
        assertEquals("""{"id":"g3","method":"get_group_members","params":{"channel_id":"grp"}}""", frameOf("g3") { getGroupMembers("grp", "g3") })
        assertEquals("""{"id":"g4","method":"get_group_history","params":{"channel_id":"grp"}}""", frameOf("g4") { getGroupHistory("grp", "g4") })
        assertEquals("""{"id":"g5","method":"subscribe_group","params":{"channel_id":"grp"}}""", frameOf("g5") { subscribeGroup("grp", "g5") })
        assertEquals("""{"id":"g6","method":"get_group_online_count","params":{"channel_id":"grp"}}""", frameOf("g6") { getGroupOnlineCount("grp", "g6") })
    }

    @Test
    fun callSignalling() {
        // Signal payloads are parsed into objects; a hangup builds its own fixed payload.
        assertEquals("""{"id":"c1","method":"send_webrtc_signal","params":{"to":"bob","payload":{"sdp":"x"}}}""",
            frameOf("c1") { sendWebRTCSignal("bob", """{"sdp":"x"}""", "c1") })
        assertEquals("""{"id":"c2","method":"send_webrtc_signal","params":{"to":"bob","payload":{"type":"webrtc_hangup"}}}""",
            frameOf("c2") { sendWebRTCHangup("bob", "c2") })
    }

    @Test
    fun timeWallet() {
        // Wallet calls name the peer under the lowercase key peerid, and amount is sent as a
        // number.
        assertEquals("""{"id":"w1","method":"get_wallet_state","params":{"peerid":"bob"}}""", frameOf("w1") { getWalletState("bob", "w1") })
        assertEquals("""{"id":"w2","method":"transfer_time","params":{"to":"bob","amount":15}}""", frameOf("w2") { transferTime("bob", 15, "w2") })
        // With no peer argument, the id given to init is used.
        assertEquals("""{"id":"w3","method":"request_time_claim","params":{"peerid":"$peerId"}}""", frameOf("w3") { requestTimeClaim("w3") })
        assertEquals("""{"id":"w4","method":"check_claim_status","params":{"peerid":"$peerId"}}""", frameOf("w4") { checkClaimStatus("w4") })
        assertEquals("""{"id":"w5","method":"search_tx_by_peerid","params":{"peerid":"bob"}}""", frameOf("w5") { searchTxByPeerId("bob", "w5") })
    }

    @Test
    fun catalog() {
        // Catalog payloads are parsed into objects; the vote value keeps its sign.
        assertEquals("""{"id":"l1","method":"publish_to_catalog","params":{"payload":{"title":"bike"}}}""",
            frameOf("l1") { publishListing("""{"title":"bike"}""", "l1") })
        assertEquals("""{"id":"l2","method":"edit_listing","params":{"address":"a1","payload":{"title":"car"}}}""",
            frameOf("l2") { editListing("a1", """{"title":"car"}""", "l2") })
        assertEquals("""{"id":"l3","method":"delete_listing","params":{"address":"a1"}}""", frameOf("l3") { deleteListing("a1", "l3") })
        assertEquals("""{"id":"l4","method":"vote_listing","params":{"address":"a1","value":-1}}""", frameOf("l4") { voteListing("a1", -1, "l4") })
        assertEquals("""{"id":"l5","method":"fetch_my_listings"}""", frameOf("l5") { fetchMyListings("l5") })
    }

    @Test
    fun channels() {
        assertEquals("""{"id":"s1","method":"subscribe_to_channel","params":{"channel_id":"news"}}""", frameOf("s1") { subscribeToChannel("news", "s1") })
        assertEquals("""{"id":"s2","method":"unsubscribe_from_channel","params":{"channel_id":"news"}}""", frameOf("s2") { unsubscribeFromChannel("news", "s2") })
    }

    @Test
    fun rawCallsAndParamsThatAreNotAnObject() {
        // sendRpc passes the method and parsed params straight through; sendP2P accepts a JSON
        // array as well.
        assertEquals("""{"id":"r1","method":"my_method","params":{"a":1}}""", frameOf("r1") { sendRpc("my_method", """{"a":1}""", "r1") })
        assertEquals("""{"id":"r2","method":"send_p2p","params":[1,"two"]}""", frameOf("r2") { sendP2P("""[1,"two"]""", "r2") })

        // Params that are not a JSON object make sendRpc throw on the caller's thread.
        assertThrows(JSONException::class.java) { bridge.sendRpc("my_method", "[1]", "r3") }
        // Frames on one connection arrive in order, so once r4's reply is back any r3 frame would
        // already be recorded.
        frameOf("r4") { sendRpc("my_method", "{}", "r4") }
        assertFalse(relay.frames.any { it.optString("id") == "r3" })
    }
}
