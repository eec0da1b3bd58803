package sunrise.web.chat

/**
 * Keep RELAY_WS_URL's host in step with RELAY_HOST when editing.
 * Each value can be set by a Java system property (relay.host, relay.ws.url, relay.port).
 */
object AppConfig {
    val RELAY_HOST: String = System.getProperty("relay.host", "203.0.113.10")
    val RELAY_WS_URL: String = System.getProperty("relay.ws.url", "ws://203.0.113.10:9093/ws")
    val RELAY_PORT: Int = System.getProperty("relay.port", "3478").toInt()
}
