/*
 * Exposes a P2PBridge to JavaScript running in an Android WebView. Every method carries
 * @JavascriptInterface, so page scripts can call it once an instance is registered with the
 * WebView, and each call is forwarded unchanged to the matching bridge method. Almost every call
 * carries a requestId string that goes straight to the bridge. No state is kept here, so call
 * order, such as calling init before the others, is left to the bridge. Android calls these
 * methods on a WebView background thread, not the main thread.
 */
package sunrise.web.chat

import android.webkit.JavascriptInterface

/**
 * Holds only the bridge reference, so any thread handling needed for calls that arrive off the
 * main thread must happen inside P2PBridge.
 */
class P2PBridgeJS(private val bridge: P2PBridge) {
    @JavascriptInterface
    fun init(peerId: String) = bridge.init(peerId)

    @JavascriptInterface
    fun sendMessage(to: String, text: String, requestId: String) = bridge.sendPrivate(to, text, requestId)

    @JavascriptInterface
    fun sendP2P(payloadJson: String, requestId: String) = bridge.sendP2P(payloadJson, requestId)

    @JavascriptInterface
    fun publishToGroup(groupAddress: String, payloadJson: String, requestId: String) =
        bridge.publishToGroup(groupAddress, payloadJson, requestId)

    @JavascriptInterface
    fun joinGroup(groupAddress: String, requestId: String) = bridge.joinGroup(groupAddress, requestId)

    @JavascriptInterface
    fun getGroupMembers(channelId: String, requestId: String) = bridge.getGroupMembers(channelId, requestId)

    @JavascriptInterface
    fun sendWebRTCSignal(to: String, payloadJson: String, requestId: String) = bridge.sendWebRTCSignal(to, payloadJson, requestId)

    @JavascriptInterface
    fun sendWebRTCHangup(to: String, requestId: String) = bridge.sendWebRTCHangup(to, requestId)

    /**
     * amount arrives as an Int converted from a JavaScript number by the WebView and is forwarded
     * as is, with no range check here; vote below is handled the same way.
     */
    @JavascriptInterface
    fun transferTime(to: String, amount: Int, requestId: String) = bridge.transferTime(to, amount, requestId)

    @JavascriptInterface
    fun getWalletState(peerId: String, requestId: String) = bridge.getWalletState(peerId, requestId)

    @JavascriptInterface
    fun sendRpc(method: String, params: String, requestId: String) = bridge.sendRpc(method, params, requestId)

    @JavascriptInterface
    fun close() = bridge.close()

    @JavascriptInterface
    fun getInbox(requestId: String) = bridge.getInbox(requestId)

    @JavascriptInterface
    fun getOnlineStatus(peerId: String, requestId: String) = bridge.getOnlineStatus(peerId, requestId)

    @JavascriptInterface
    fun getGroupHistory(channelId: String, requestId: String) = bridge.getGroupHistory(channelId, requestId)

    @JavascriptInterface
    fun fetchMyListings(requestId: String) = bridge.fetchMyListings(requestId)

    @JavascriptInterface
    fun subscribeToChannel(id: String, requestId: String) = bridge.subscribeToChannel(id, requestId)

    @JavascriptInterface
    fun unsubscribeFromChannel(id: String, requestId: String) = bridge.unsubscribeFromChannel(id, requestId)

    /**
     * From here on the methods use block bodies, so they return Unit to JavaScript whatever the
     * bridge call returns, while the expression-bodied methods above pass the bridge's return
     * value through.
     */
    @JavascriptInterface
    fun getGroupOnlineCount(groupId: String, requestId: String) {
        bridge.getGroupOnlineCount(groupId, requestId)
    }

    @JavascriptInterface
    fun subscribeGroup(groupId: String, requestId: String) {
        bridge.subscribeGroup(groupId, requestId)
    }

    @JavascriptInterface
    fun checkClaimStatus(requestId: String) {
        bridge.checkClaimStatus(requestId)
    }

    @JavascriptInterface
    fun requestTimeClaim(requestId: String) {
        bridge.requestTimeClaim(requestId)
    }

    @JavascriptInterface
    fun publishListing(payloadJson: String, requestId: String) {
        bridge.publishListing(payloadJson, requestId)
    }

    @JavascriptInterface
    fun editListing(address: String, payloadJson: String, requestId: String) {
        bridge.editListing(address, payloadJson, requestId)
    }

    @JavascriptInterface
    fun deleteListing(address: String, requestId: String) {
        bridge.deleteListing(address, requestId)
    }

    @JavascriptInterface
    fun voteListing(address: String, vote: Int, requestId: String) {
        bridge.voteListing(address, vote, requestId)
    }

    @JavascriptInterface
    fun searchTxByPeerId(peerId: String, requestId: String) {
        bridge.searchTxByPeerId(peerId, requestId)
    }
}
