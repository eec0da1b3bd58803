/*
 * Checks direct UDP chat between the activity's WEBP2P and a second WEBP2P made in the test, which
 * records what it receives in a queue. Both register with the relay over UDP, so the relay's
 * records give each one's port. The tests then send through the Android object and watch the other
 * side or the page's last script. One test writes a raw request to check the response bytes, and
 * one checks that destroying the activity frees the UDP port and closes the bridge.
 */
package sunrise.web.chat

import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Direct UDP chat through the object registered as Android, with a second WEBP2P as the other peer. */
@RunWith(RobolectricTestRunner::class)
class WEBP2PTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var appInterface: WebAppInterface
    private val otherId = "other-" + UUID.randomUUID()
    /**
     * Filled by the other peer as "ip:port text", so a test can wait on it with a timeout.
     */
    private val received = LinkedBlockingQueue<String>()
    private lateinit var other: WEBP2P

    @Before
    fun start() {
        relay
        activity = controller.setup().get()
        appInterface = shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface
        other = WEBP2P(otherId, {}) { ip, port, text -> received.add("$ip:$port $text") }
    }

    @After
    fun stop() {
        other.stop()
        // The last test destroys the activity itself, and destroying twice is avoided.
        if (!activity.isDestroyed) controller.destroy()
    }

    /** The UDP port the relay saw the peer register from. */
    private fun registeredPort(peerId: String): Int {
        await("registration of $peerId") { relay.registrations.containsKey(peerId) }
        return relay.registrations[peerId]!!.substringAfter(':').toInt()
    }

    @Test
    fun chatOpensAPathAndCarriesTextBothWays() {
        val appPort = registeredPort(activity.webView.peerId)
        val otherPort = registeredPort(otherId)

        appInterface.startP2PChat(otherId, "127.0.0.1", otherPort)
        await("onStunSuccess") { activity.webView.lastJs == "if (typeof onStunSuccess === 'function') onStunSuccess();" }
        Thread.sleep(500) // the answers to the other two binding requests

        appInterface.sendP2PMessage("127.0.0.1", otherPort, "привет")
        // The text arrives from the port the app registered from, so chat and registration share
        // one socket.
        assertEquals("127.0.0.1:$appPort привет", received.poll(5, TimeUnit.SECONDS))

        other.sendP2PMessage("127.0.0.1", appPort, "hi \"you\"\n")
        // The quote and line break come back escaped inside the onP2PMessage call.
        await("onP2PMessage") { activity.webView.lastJs == "onP2PMessage(\"127.0.0.1\", $otherPort, \"hi \\\"you\\\"\\n\")" }
    }

    @Test
    fun bindingResponseCarriesTheRequestsTransactionIdAndTheSendersPort() {
        val appPort = registeredPort(activity.webView.peerId)
        DatagramSocket(0).use { client ->
            client.soTimeout = 5000
            // Twelve distinct bytes after the first eight make any echo of them recognisable.
            val request = byteArrayOf(0x00, 0x01, 0x00, 0x00, 0x21, 0x12, 0xA4.toByte(), 0x42) + ByteArray(12) { (it + 1).toByte() }
            client.send(DatagramPacket(request, request.size, InetAddress.getByName("127.0.0.1"), appPort))
            val response = DatagramPacket(ByteArray(100), 100).also { client.receive(it) }.data
            assertArrayEquals(request.copyOfRange(8, 20), response.copyOfRange(8, 20))
            // Bytes 26 and 27, read big-endian and xor'd with 0x2112, must give the client's own
            // port.
            assertEquals(client.localPort, ((response[26].toInt() and 0xFF) shl 8 or (response[27].toInt() and 0xFF)) xor 0x2112)
        }
    }

    @Test
    fun emptyIpOrPortOutOfRangeSendsNothing() {
        val otherPort = registeredPort(otherId)
        // The address is only blanks and quotes, and port 0 is out of range; neither call may end
        // in onStunSuccess.
        appInterface.startP2PChat(otherId, " '\" ", otherPort)
        appInterface.startP2PChat(otherId, "127.0.0.1", 0)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals("if (typeof onStunSuccess === 'function') onStunSuccess();", activity.webView.lastJs)
    }

    @Test
    fun destroyStopsTheP2pClientAndClosesTheBridge() {
        val peerId = activity.webView.peerId
        val appPort = registeredPort(peerId)
        (shadowOf(activity.webView).getJavascriptInterface("P2PBridge") as P2PBridgeJS).init(peerId)
        await("connected") { relay.peers.containsKey(peerId) }

        controller.destroy()
        // Binding the old port again only succeeds once destroy has closed the socket.
        await("UDP port released") { runCatching { DatagramSocket(appPort).close() }.isSuccess }
        // destroy also closes the relay connection normally, with code 1000.
        await("bridge closed") { relay.closeCodes[peerId] == 1000 }
    }
}
