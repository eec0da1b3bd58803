/*
 * Immutable value pairing a peer's IP string with its port; equality compares both fields.
 */
package sunrise.web.chat

data class Peer(val ip: String, val port: Int)
