package sunrise.web.chat

/**
 * Keep RELAY_WS_URL's host in step with RELAY_HOST when editing.
 */
object AppConfig {
    const val RELAY_HOST = "203.0.113.10"
    const val RELAY_WS_URL = "ws://203.0.113.10:9093/ws"
    const val RELAY_PORT = 3478
}
