/*
 * Stand-in for the relay node, which is not to be had here: a plain local replacement, not the node.
 * WebSocket side (/ws?peerID=<id>): every JSON frame with an id gets one reply echoing its method and
 * params; where params.to names a connected peer, that peer is sent {from, type, payload} and the
 * reply says "delivered". UDP side: each datagram's text is a peer id, recorded with its address.
 * Start: mvn test-compile exec:java [-Dexec.args="<wsPort> <udpPort>"] (9093 and 3478 by default).
 */
package relay

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class RelayStub(wsPort: Int, udpPort: Int) {
    /** Every JSON frame received, in order. */
    val frames = CopyOnWriteArrayList<JSONObject>()
    /** Connected peers by peer id. */
    val peers = ConcurrentHashMap<String, WebSocket>()
    /** Close code of each peer's last connection. */
    val closeCodes = ConcurrentHashMap<String, Int>()
    /** UDP registrations: peer id to "ip:port". */
    val registrations = ConcurrentHashMap<String, String>()

    private val ready = CountDownLatch(1)
    private val udp = DatagramSocket(udpPort, InetAddress.getByName("127.0.0.1"))

    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", wsPort)) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            val path = handshake.resourceDescriptor
            val peerId = path.substringAfter("peerID=", "").substringBefore('&')
            if (!path.startsWith("/ws") || peerId.isEmpty()) {
                conn.close(1008, "expected /ws?peerID=<id>")
                return
            }
            conn.setAttachment(peerId)
            peers[peerId] = conn
            println("open $peerId")
        }

        override fun onMessage(conn: WebSocket, message: String) {
            val from = conn.getAttachment<String>()
            println("$from: $message")
            val frame = JSONObject(message)
            frames.add(frame)
            if (!frame.has("id")) return
            val params = frame.optJSONObject("params")
            val target = params?.let { peers[it.optString("to")] }
            target?.send(
                JSONObject().put("from", from).put("type", frame.opt("method"))
                    .put("payload", params.opt("payload")).toString()
            )
            val result = JSONObject().put("method", frame.opt("method")).put("params", frame.opt("params"))
                .put("delivered", target != null)
            conn.send(JSONObject().put("id", frame.get("id")).put("result", result).toString())
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
            val peerId = conn.getAttachment<String>() ?: return
            peers.remove(peerId, conn)
            closeCodes[peerId] = code
            println("close $peerId $code $reason")
        }

        override fun onError(conn: WebSocket?, ex: Exception) {
            println("error: $ex")
        }

        override fun onStart() = ready.countDown()
    }

    fun start() {
        server.isReuseAddr = true
        server.start()
        Thread {
            val buffer = ByteArray(1500)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    udp.receive(packet)
                } catch (e: Exception) {
                    break
                }
                val peerId = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val address = "${packet.address.hostAddress}:${packet.port}"
                registrations[peerId] = address
                println("$peerId $address")
            }
        }.apply { isDaemon = true }.start()
        // Java-WebSocket can leave a frame queued when it is sent while the one before is still being
        // written; asking for a write again sends it.
        timer(daemon = true, period = 50) {
            server.connections.filter { it.hasBufferedData() }.forEach(server::onWriteDemand)
        }
        ready.await(5, TimeUnit.SECONDS)
    }
}

fun main(args: Array<String>) {
    val wsPort = args.getOrNull(0)?.toInt() ?: 9093
    val udpPort = args.getOrNull(1)?.toInt() ?: 3478
    RelayStub(wsPort, udpPort).start()
    println("relay stand-in: ws://127.0.0.1:$wsPort/ws, udp 127.0.0.1:$udpPort")
}
