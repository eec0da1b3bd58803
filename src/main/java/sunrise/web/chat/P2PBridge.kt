/*
 * Connects a WebView page to a relay node over one OkHttp WebSocket and exchanges JSON frames of
 * the form {id, method, params}. init() stores the peer id and opens the socket. The listener
 * passes open, error and incoming-frame events to page functions, always posting to the WebView
 * before calling evaluateJavascript. Each request method builds a frame and either sends it
 * through sendMessageRaw or sends it itself with the same checks. While disconnected or refused,
 * sending retries on timers, and replies come back as frames that the page routes by their id.
 */
package sunrise.web.chat

import android.util.Log
import android.webkit.WebView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.json.JSONTokener

class P2PBridge(
    private val webView: WebView,
    private val relayWsUrl: String
) {

    /**
     * Written by connect() and close() and read on OkHttp threads and in posted retries, hence
     * volatile. The reconnect lambdas compare against this reference to tell whether their socket
     * is still current.
     */
    @Volatile private var webSocket: WebSocket? = null
    /**
     * Becomes true only in onOpen. It is cleared when a connect starts, on failure, on close and
     * in close(). Every send path polls it, so frames wait until the socket has actually opened.
     */
    @Volatile var isConnected = false
        private set


    /**
     * With a 20 s ping interval, OkHttp pings the relay on its own, and a missing pong ends the
     * socket through onFailure, which schedules a reconnect.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Entries are added after each successful send and removed when a frame with their id arrives,
     * or by close(); nothing shown here reads them, so replies reach the page through onMessage.
     */
    private val callbacks = ConcurrentHashMap<String, (String) -> Unit>()
    /**
     * Empty until init(). Used in the connect URL, as the "from" of private messages and as the
     * peerid of claim requests, so those carry whatever id was set last.
     */
    private var myPeerId: String = ""

    /**
     * The id is always replaced, but a socket is opened only when none is marked connected. If
     * already connected, the open socket keeps the id it was opened with in its URL.
     */
    fun init(peerId: String) {
        this.myPeerId = peerId
        if (!isConnected) {
            connect()
        }
    }

    /**
     * Clearing the flag before the socket exists makes all senders defer until onOpen. Example:
     * relayWsUrl R and id p1 give the URL "R?peerID=p1".
     */
    private fun connect() {
        Log.d("P2P", "🔌 Подключение к $relayWsUrl...")
        isConnected = false

        val url = "$relayWsUrl?peerID=$myPeerId"
        val request = Request.Builder()
            .url(url)
            .build()

        // newWebSocket returns at once, and the callbacks below run on OkHttp's threads rather
        // than the UI thread.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d("P2P", "✅ WebSocket opened")
                isConnected = true
                // evaluateJavascript has to run on the WebView's thread, so every call to the page
                // is posted.
                webView.post {
                    webView.evaluateJavascript("onP2PConnected()", null)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Only the first 1000 characters are logged, so large frames do not flood the log.
                Log.d("P2P", "📥 Получено: ${text.take(1000)}...")
                try {
                    val json = JSONObject(text)
                    // Drops the entry registered under this frame's id. A frame without an id
                    // yields "" from optString, so it matches only an entry stored under an empty
                    // id.
                    callbacks.remove(json.optString("id"))
                    // Frames with method, result or error go to the RPC handler, for example
                    // {"id":"7","result":{}}. Anything else, such as {"from":"x","payload":"hi"},
                    // is treated as an incoming message.
                    val isRpc = json.has("method") || json.has("result") || json.has("error")
                    webView.post {
                        // Backslashes are doubled first, so the backslashes added before quotes
                        // are not doubled again. The result fits inside a double-quoted JS literal
                        // and the page receives the original text, e.g. {"a":1} is written as
                        // {\"a\":1}.
                        val safeText = text
                            .replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r")
                        if (isRpc) {
                            webView.evaluateJavascript("onRpcMessageFromNode(\"$safeText\")", null)
                        } else {
                            webView.evaluateJavascript("onIncomingMessageFromWebSocket(\"$safeText\")", null)
                        }
                    }
                } catch (e: Exception) {
                    // Text that is not a JSON object still reaches the page, through the plain
                    // incoming-message handler.
                    Log.e("P2P", "Ошибка парсинга JSON", e)
                    webView.post {
                        val safeText = text
                            .replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r")
                        webView.evaluateJavascript("onIncomingMessageFromWebSocket(\"$safeText\")", null)
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                isConnected = false
                Log.e("P2P", "❌ WebSocket ошибка: ${t.message}", t)
                webView.post {
                    // A Throwable may have no message, in which case the fixed fallback text is
                    // sent. It is escaped the same way as incoming frames.
                    val safeMsg = t.message?.replace("\\", "\\\\")?.replace("\"", "\\\"")?.replace("\n", "\\n")?.replace("\r", "\\r") ?: "Неизвестная ошибка"
                    webView.evaluateJavascript("onP2PError(\"$safeMsg\")", null)
                }
                // Every failure schedules a fresh connect after 3 seconds on the WebView's
                // handler, so failures repeat this until one connect succeeds. The retry runs only
                // if this socket is still the current one, so after close() it opens nothing.
                webView.postDelayed({ if (this@P2PBridge.webSocket === webSocket) connect() }, 3000)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                isConnected = false
                Log.d("P2P", "🔌 WebSocket закрыт: $code — $reason")
                // Code 1000 is a normal close, from either side or from close(), and ends without
                // retry. Any other code reconnects after 3 s, guarded by the same identity check
                // as onFailure.
                if (code != 1000) webView.postDelayed({ if (this@P2PBridge.webSocket === webSocket) connect() }, 3000)
            }
        })
    }
    /**
     * JSONTokener accepts any JSON value as params: object, array, string or number. Malformed
     * text throws JSONException to the caller before any send attempt.
     */
    fun sendP2P(payloadJson: String, callbackId: String) {
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "send_p2p")
            put("params", JSONTokener(payloadJson).nextValue())
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * Handles its own connection check and retry rather than using sendMessageRaw, with the same
     * delays: 1000 ms while disconnected and 500 ms when the frame is refused. Each retry rebuilds
     * the frame from the original arguments, so "from" takes the current peer id.
     */
    fun sendPrivate(to: String, payload: String, callbackId: String) {
        if (isConnected && webSocket != null) {
            val params = JSONObject().apply {
                put("from", myPeerId)
                put("to", to)
            }
            // The news channel takes the payload as raw JSON; everyone else gets it as an escaped string
            if (to == "admin_news_channel") {
                params.put("payload", JSONTokener(payload).nextValue())
            } else {
                params.put("payload", payload)
            }
            val json = JSONObject().apply {
                put("id", callbackId)
                put("method", "send_private")
                put("params", params)
            }.toString()
            // OkHttp's send returns false when the socket is closing or closed, or when the
            // outgoing queue is over its size limit. In either case nothing was queued and the
            // call is retried.
            if (!webSocket!!.send(json)) {
                webView.postDelayed({ sendPrivate(to, payload, callbackId) }, 500)
            } else {
                // A callback entry is stored only after the frame has been queued, so a refused
                // attempt leaves no entry.
                callbacks[callbackId] = { result ->
                    webView.post {
                        val safeResult = result.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                        webView.evaluateJavascript("onRpcMessageFromNode(\"$safeResult\")", null)
                    }
                }
            }
        } else {
            webView.postDelayed({ sendPrivate(to, payload, callbackId) }, 1000)
        }
    }

    /**
     * Asks for the number of online members of a channel, sent as channel_id.
     */
    fun getGroupOnlineCount(channelId: String, callbackId: String) {
        val params = JSONObject().apply { put("channel_id", channelId) }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "get_group_online_count")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * The key here is lowercase "peerid", while the connect URL uses "peerID".
     */
    fun searchTxByPeerId(peerId: String, callbackId: String) {
        val params = JSONObject().put("peerid", peerId)
        val json = JSONObject()
            .put("id", callbackId)
            .put("method", "search_tx_by_peerid")
            .put("params", params)
            .toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * Sends the stored peer id, so it must be called after init() to carry a non-empty id.
     */
    fun checkClaimStatus(callbackId: String){
        val params = JSONObject().put("peerid", myPeerId)
        val json = JSONObject()
            .put("id", callbackId)
            .put("method", "check_claim_status")
            .put("params", params)
            .toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * params must be the text of a JSON object. An array, a bare value or malformed text makes the
     * JSONObject constructor throw before sending.
     */
    fun sendRpc(method: String, params: String, callbackId: String) {
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", method)
            put("params", JSONObject(params))
        }.toString()
        sendMessageRaw(json, callbackId)
    }
    fun getWalletState(peerId: String, callbackId: String) {
        val params = JSONObject().apply { put("peerid", peerId) }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "get_wallet_state")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * The amount is sent as a JSON number exactly as given. No range check is made here.
     */
    fun transferTime(to: String, amount: Int, callbackId: String) {
        val params = JSONObject().apply {
            put("to", to)
            put("amount", amount)
        }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "transfer_time")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * The signal payload must parse as a JSON object, otherwise JSONException is thrown to the
     * caller.
     */
    fun sendWebRTCSignal(to: String, payloadJson: String, callbackId: String) {
        val params = JSONObject().apply {
            put("to", to)
            put("payload", JSONObject(payloadJson))
        }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "send_webrtc_signal")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * A hangup is sent as an ordinary send_webrtc_signal frame with a fixed payload of
     * {"type":"webrtc_hangup"}.
     */
    fun sendWebRTCHangup(to: String, callbackId: String) {
        val params = JSONObject().apply {
            put("to", to)
            put("payload", JSONObject().put("type", "webrtc_hangup"))
        }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "send_webrtc_signal")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    fun getGroupMembers(channelId: String, callbackId: String) {
        val params = JSONObject().apply { put("channel_id", channelId) }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "get_group_members")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * Unlike publishListing, the payload is stored as a JSON string, so any JSON inside it arrives
     * escaped. The complete frame, payload included, is written to the debug log.
     */
    fun publishToGroup(channelId: String, payload: String, callbackId: String) {
        val params = JSONObject().apply {
            put("channel_id", channelId)
            put("payload", payload)
        }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "publish_to_group")
            put("params", params)
        }
        Log.d("P2P", "📤 [GROUP] Отправка в ноду: $json")
        sendMessageRaw(json.toString(), callbackId)
    }

    /**
     * Same frame shape as the other channel calls. Only the method name differs.
     */
    fun joinGroup(channelId: String, callbackId: String) {
        val params = JSONObject().apply { put("channel_id", channelId) }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "join_group")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    fun getGroupHistory(channelId: String, callbackId: String) {
        val params = JSONObject().apply { put("channel_id", channelId) }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "get_group_history")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    fun subscribeGroup(channelId: String, callbackId: String) {
        val params = JSONObject().apply { put("channel_id", channelId) }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "subscribe_group")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * Sends no params key at all. The retry and callback handling are copied inline rather than
     * taken from sendMessageRaw.
     */
    fun getInbox(callbackId: String) {
        if (isConnected && webSocket != null) {
            val json = JSONObject().apply {
                put("id", callbackId)
                put("method", "get_inbox")
            }.toString()
            if (!webSocket!!.send(json)) {
                webView.postDelayed({ getInbox(callbackId) }, 500)
            } else {
                callbacks[callbackId] = { result ->
                    webView.post {
                        val safeResult = result.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                        webView.evaluateJavascript("onRpcMessageFromNode(\"$safeResult\")", null)
                    }
                }
            }
        } else {
            webView.postDelayed({ getInbox(callbackId) }, 1000)
        }
    }

    /**
     * Same checks and delays as sendMessageRaw, with extra logging for status requests.
     */
    fun getOnlineStatus(toPeerId: String, callbackId: String) {
        if (isConnected && webSocket != null) {
            Log.d("P2P", "❓ Запрос онлайн-статуса для: $toPeerId")
            val params = JSONObject().apply { put("to", toPeerId) }
            val json = JSONObject().apply {
                put("id", callbackId)
                put("method", "get_online_status")
                put("params", params)
            }.toString()
            // The early return after scheduling a retry keeps a refused attempt from registering a
            // callback.
            if (!webSocket!!.send(json)) {
                Log.w("P2P", "⚠️ Очередь полна — повтор запроса статуса")
                webView.postDelayed({ getOnlineStatus(toPeerId, callbackId) }, 500)
                return
            }
            callbacks[callbackId] = { result ->
                Log.d("P2P", "✅ Ответ по онлайн-статусу: $result")
                webView.post {
                    val safeResult = result.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                    webView.evaluateJavascript("onRpcMessageFromNode(\"$safeResult\")", null)
                }
            }
        } else {
            Log.w("P2P", "⚠️ Нет подключения — откладываем запрос статуса")
            webView.postDelayed({ getOnlineStatus(toPeerId, callbackId) }, 1000)
        }
    }

    /**
     * The payload is parsed as JSON here, so it travels as a nested value rather than a string.
     */
    fun publishListing(payloadStr: String, callbackId: String) {
        val params = JSONObject().apply { put("payload", JSONTokener(payloadStr).nextValue()) }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "publish_to_catalog")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * Addresses an existing listing by its address and replaces its content with the parsed
     * payload.
     */
    fun editListing(address: String, payloadStr: String, callbackId: String) {
        val params = JSONObject().apply {
            put("address", address)
            put("payload", JSONTokener(payloadStr).nextValue())
        }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "edit_listing")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    fun deleteListing(address: String, callbackId: String) {
        val params = JSONObject().apply { put("address", address) }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "delete_listing")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * The vote value is passed through unchecked as a JSON number.
     */
    fun voteListing(address: String, value: Int, callbackId: String) {
        val params = JSONObject().apply {
            put("address", address)
            put("value", value)
        }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "vote_listing")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * Carries only id and method, with no params key.
     */
    fun fetchMyListings(callbackId: String) {
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "fetch_my_listings")
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * Paired with unsubscribeFromChannel below. Both send only channel_id.
     */
    fun subscribeToChannel(channelId: String, callbackId: String) {
        val params = JSONObject().apply { put("channel_id", channelId) }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "subscribe_to_channel")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    fun unsubscribeFromChannel(channelId: String, callbackId: String) {
        val params = JSONObject().apply { put("channel_id", channelId) }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "unsubscribe_from_channel")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * Uses the stored peer id, like checkClaimStatus.
     */
    fun requestTimeClaim(callbackId: String) {
        val params = JSONObject().apply { put("peerid", myPeerId) }
        val json = JSONObject().apply {
            put("id", callbackId)
            put("method", "request_time_claim")
            put("params", params)
        }.toString()
        sendMessageRaw(json, callbackId)
    }

    /**
     * The frame is built once, and each retry resends the same string, so its id and fields are
     * fixed at build time. Example: if the connection stays down for 3.5 s, tries occur at 0, 1, 2
     * and 3 s, and the first try after isConnected becomes true actually sends. There is no limit
     * on retries.
     */
    private fun sendMessageRaw(json: String, callbackId: String) {
        if (isConnected && webSocket != null) {
            if (!webSocket!!.send(json)) {
                Log.w("P2P", "⚠️ Очередь полна — повтор")
                webView.postDelayed({ sendMessageRaw(json, callbackId) }, 500)
            } else {
                callbacks[callbackId] = { result ->
                    Log.d("P2P", "✅ Ответ на запрос: $result")
                    webView.post {
                        val safeResult = result.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                        webView.evaluateJavascript("onRpcMessageFromNode(\"$safeResult\")", null)
                    }
                }
            }
        } else {
            Log.w("P2P", "⚠️ Нет подключения — откладываем отправку")
            webView.postDelayed({ sendMessageRaw(json, callbackId) }, 1000)
        }
    }

    fun close() {
        Log.d("P2P", "CloseOperation: закрытие WebSocket")
        // Code 1000 causes onClosed to skip its reconnect.
        webSocket?.close(1000, "Закрыто клиентом")
        // Entries whose replies have not yet arrived are discarded.
        callbacks.clear()
        // Dropping the closed instance cancels any pending retry; a later init() sees the false
        // flag and opens a new one.
        webSocket = null
        isConnected = false
    }
}
