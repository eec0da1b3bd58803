/*
 * Runs a UDP peer-to-peer chat endpoint on one socket that works as STUN responder, STUN client,
 * relay registrant and message channel at once. On construction it starts a receive loop and sends
 * the peer id to the relay, so the relay sees the public address of the same socket later used to
 * reach peers. startP2PChat sends STUN Binding Requests to a peer and then periodic keep-alives.
 * Replies land in the receive loop, which answers requests, reports successes through callJs, and
 * passes every other datagram to onMessageReceived as text. All of this work runs in one IO scope
 * until stop cancels it and closes the socket.
 */
package sunrise.web.chat

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.experimental.xor
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WEBP2P(
    val myPeerId: String,
    private val callJs: (String) -> Unit,
    private val onMessageReceived: (String, Int, String) -> Unit
) {
    /**
     * Port 0 lets the system pick a free local port. Every send and receive in the class goes
     * through this one socket, so the relay and the peers see the same NAT mapping.
     */
    private val stunSocket = DatagramSocket(0)
    private var isActive = true
    /**
     * SupervisorJob keeps one failed child, such as a send, from cancelling the receive loop or
     * the other jobs.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val myPort = stunSocket.localPort

    /**
     * Runs after the fields above, so the socket, scope and port already exist when the loop and
     * the registration start.
     */
    init {
        Log.d("NAT_TEST", "🔧 WEBP2P инициализирован для peerID=$myPeerId, локальный UDP-порт: $myPort")
        startSTUNServer()
        registerWithRelay(AppConfig.RELAY_HOST, AppConfig.RELAY_PORT)
    }

    private fun startSTUNServer() {
        coroutineScope.launch {
            // One buffer is reused for every datagram, and anything longer than 1500 bytes is cut
            // to that size. Each packet is read out before the next receive overwrites the buffer.
            val buffer = ByteArray(1500)
            // stop clears the flag and cancels the scope, and closing the socket makes a blocked
            // receive throw, so the loop ends either way.
            while (isActive) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    stunSocket.receive(packet)

                    val fromIp = packet.address.hostAddress
                    val fromPort = packet.port
                    val length = packet.length

                    Log.d("NAT_TEST", "📥 Получен UDP-пакет от $fromIp:$fromPort (длина: $length байт)")

                    // STUN packets carry the magic cookie 0x2112A442 at offset 4
                    if (length >= 20 &&
                        buffer[4] == 0x21.toByte() &&
                        buffer[5] == 0x12.toByte() &&
                        buffer[6] == 0xA4.toByte() &&
                        buffer[7] == 0x42.toByte()) {

                        // Type 0x0001 is a Binding Request, and bytes 8 to 19 hold the transaction
                        // id echoed in the reply. Type 0x0101 is the Success Response to a request
                        // sent by launchSTUNBarrage. Other STUN types are dropped.
                        if (buffer[0] == 0x00.toByte() && buffer[1] == 0x01.toByte()) {
                            Log.d("NAT_TEST", "🎯 Получен STUN Binding Request от $fromIp:$fromPort")
                            sendSTUNResponse(packet.address, packet.port, buffer.copyOfRange(8, 20))
                        } else if (buffer[0] == 0x01.toByte() && buffer[1] == 0x01.toByte()) {
                            Log.d("NAT_TEST", "✅ Получен STUN Binding Success Response от $fromIp:$fromPort")
                            callJs("if (typeof onStunSuccess === 'function') onStunSuccess();")
                        }
                    } else {
                        // Anything without the cookie goes up as text, including relay replies and
                        // a peer's one-byte 0x01 keep-alive, which arrives as the single character
                        // U+0001.
                        try {
                            val message = String(buffer, 0, length, Charsets.UTF_8)
                            onMessageReceived(fromIp!!, fromPort, message)
                        } catch (e: Exception) {
                            Log.w("CHAT", "⚠️ Не UTF-8 от $fromIp:$fromPort", e)
                        }
                    }

                } catch (e: Exception) {
                    // Once the socket is closed, receive fails again at once. After the scope is
                    // cancelled, delay throws CancellationException here, which leaves the loop
                    // instead of spinning.
                    if (isActive) delay(1)
                }
            }
        }
    }

    private fun sendSTUNResponse(to: InetAddress, port: Int, transactionId: ByteArray) {
        // Binding Success Response with a single XOR-MAPPED-ADDRESS attribute (IPv4 or IPv6). It
        // repeats the request's transaction id, by which the client matches it to its request.
        val ipBytes = to.address
        val response = mutableListOf<Byte>().apply {
            add(0x01); add(0x01)
            add(0x00); add(0x00)
            add(0x21); add(0x12); add(0xA4.toByte()); add(0x42)
            addAll(transactionId.toList())
            // Attribute type 0x0020 is XOR-MAPPED-ADDRESS. Its value length is 8 for IPv4 or 20 for
            // IPv6: reserved byte, family, port, and address.
            add(0x00); add(0x20); add(0x00); add((4 + ipBytes.size).toByte())
            // A zero reserved byte is followed by family 0x01 (IPv4) or 0x02 (IPv6).
            add(0x00); add(if (ipBytes.size == 16) 0x02 else 0x01)

            // The port is XORed with the top 16 bits of the cookie. For example, port 50000
            // (0xC350) becomes 0xE242 and is sent as 0xE2 then 0x42.
            val xPort = port xor 0x2112
            add((xPort ushr 8).toByte())
            add((xPort and 0xFF).toByte())

            // Each address byte is XORed with the matching byte of the magic cookie followed by the
            // transaction id: four bytes for IPv4, all sixteen for IPv6.
            val key = byteArrayOf(0x21, 0x12, 0xA4.toByte(), 0x42) + transactionId
            ipBytes.forEachIndexed { i, b -> add(b xor key[i]) }
        }.toByteArray()

        // The header length field counts only the bytes after the 20-byte header. Here that is one
        // attribute of 12 bytes (0x000C) for IPv4 or 24 bytes (0x0018) for IPv6.
        val length = response.size - 20
        // The length is written only after all attributes are appended, replacing the two zero
        // placeholder bytes at offsets 2 and 3.
        response[2] = (length ushr 8).toByte()
        response[3] = (length and 0xFF).toByte()

        // The send runs as its own coroutine, so the receive loop goes straight back to waiting. A
        // failed send is only logged.
        coroutineScope.launch {
            try {
                val outPacket = DatagramPacket(response, response.size, to, port)
                stunSocket.send(outPacket)
                Log.d("NAT_TEST", "📤 STUN-ответ отправлен $to:$port")
            } catch (e: Exception) {
                Log.e("NAT_TEST", "❌ Ошибка отправки STUN-ответа", e)
            }
        }
    }

    /**
     * The registration datagram is just the UTF-8 peer id with no framing, sent once. Failures,
     * including a host that cannot be resolved, are logged and not retried.
     */
    private fun registerWithRelay(host: String, port: Int) {
        coroutineScope.launch {
            try {
                val relayIp = InetAddress.getByName(host)
                val regMsg = myPeerId.toByteArray(Charsets.UTF_8)
                val packet = DatagramPacket(regMsg, regMsg.size, relayIp, port)
                stunSocket.send(packet)

                Log.d("NAT_TEST", "🕳️ UDP-регистрация: peerID=\"$myPeerId\" → $host:$port")
            } catch (e: Exception) {
                Log.e("NAT_TEST", "❌ Ошибка UDP-регистрации", e)
            }
        }
    }

    fun startP2PChat(targetPeerId: String, ip: String, port: Int) {
        val cleanIp = ip.trim().replace("\"", "").replace("'", "")
        if (cleanIp.isEmpty()) {
            Log.e("P2P_CHAT", "❌ Пустой IP: '$ip'")
            return
        }
        if (port < 1 || port >= 65536) {
            Log.e("P2P_CHAT", "❌ Неверный порт: $port")
            return
        }

        val peer = Peer(cleanIp, port)
        Log.d("P2P_CHAT", "🎯 Запуск P2P-чата с $targetPeerId → $cleanIp:$port")
        launchSTUNBarrage(peer)
        launchKeepAlive(peer)
    }

    private fun launchSTUNBarrage(peer: Peer) {
        coroutineScope.launch {
            // Three Binding Requests go out 100 ms apart, or 200 ms after a failed attempt, each
            // with a fresh random transaction id. A Success Response from the peer is reported by
            // the receive loop, not here.
            repeat(3) { attempt ->
                try {
                    val transactionId = ByteArray(12)
                    Random.nextBytes(transactionId)
                    // STUN Binding Request header followed by a random transaction id
                    val stunRequest = byteArrayOf(
                        0x00, 0x01, 0x00, 0x00, 0x21, 0x12, 0xA4.toByte(), 0x42,
                        transactionId[0], transactionId[1], transactionId[2], transactionId[3],
                        transactionId[4], transactionId[5], transactionId[6], transactionId[7],
                        transactionId[8], transactionId[9], transactionId[10], transactionId[11]
                    )

                    val outPacket = DatagramPacket(
                        stunRequest, stunRequest.size,
                        InetAddress.getByName(peer.ip), peer.port
                    )
                    stunSocket.send(outPacket)

                    Log.d("P2P_CHAT", "🚀 STUN отправлен ${peer.ip}:${peer.port} (попытка ${attempt+1})")
                    delay(100)
                } catch (e: Exception) {
                    Log.w("P2P_CHAT", "❌ Ошибка STUN-бомбардировки ${peer.ip}:${peer.port}", e)
                    delay(200)
                }
            }
            Log.d("P2P_CHAT", "✅ STUN-бомбардировка завершена для ${peer.ip}:${peer.port}")
        }
    }

    private fun launchKeepAlive(peer: Peer) {
        coroutineScope.launch {
            if (!isActive) return@launch
            // The first keep-alive goes out 20 seconds after the call, then one every 20 seconds.
            // Send errors are logged and the loop continues.
            delay(20_000)
            while (isActive) {
                try {
                    val keepAlive = byteArrayOf(0x01)
                    val out = DatagramPacket(keepAlive, keepAlive.size, InetAddress.getByName(peer.ip), peer.port)
                    stunSocket.send(out)
                    Log.d("P2P_CHAT", "💓 Keep-alive → ${peer.ip}:${peer.port}")
                } catch (e: Exception) {
                    Log.w("P2P_CHAT", "⚠️ Ошибка keep-alive для ${peer.ip}:${peer.port}", e)
                }
                if (!isActive) break
                delay(20_000)
            }
        }
    }

    /**
     * Cleans the address as startP2PChat does but does not check the port. If the lookup or
     * DatagramPacket throws, the error is logged and the message is dropped.
     */
    fun sendP2PMessage(ip: String, port: Int, message: String) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val cleanIp = ip.trim().replace("\"", "").replace("'", "")
                val data = message.toByteArray(Charsets.UTF_8)
                val packet = DatagramPacket(data, data.size, InetAddress.getByName(cleanIp), port)
                stunSocket.send(packet)
                Log.d("CHAT", "📤 Отправлено в P2P: \"$message\" → $cleanIp:$port")
            } catch (e: Exception) {
                Log.w("CHAT", "❌ Не удалось отправить P2P-сообщение", e)
            }
        }
    }

    /**
     * The flag is cleared before the scope is cancelled, and the socket is closed last to unblock
     * a pending receive. Errors from close are ignored. Coroutines launched on the cancelled scope
     * by later calls do not run.
     */
    fun stop() {
        isActive = false
        coroutineScope.cancel()
        try {
            stunSocket.close()
        } catch (e: Exception) {
        }
        Log.d("NAT_TEST", "🛑 WEBP2P остановлен (локальный порт $myPort)")
    }
}
