/*
 * Gives WebView JavaScript access to MainActivity: ending the process, starting or sending peer
 * chat through the activity's optional p2pClient, setting contact and profile editing state, and
 * saving base64 data as gallery images or downloads.
 */
package sunrise.web.chat

import android.webkit.JavascriptInterface

class WebAppInterface(val activity: MainActivity) {

    @JavascriptInterface
    fun exitApp() {
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(0)
    }

    // P2P методы
    @JavascriptInterface
    fun startP2PChat(peerId: String, ip: String, port: Int) {
        // The safe call makes this a silent no-op while p2pClient is null.
        activity.p2pClient?.startP2PChat(peerId, ip, port)
    }

    @JavascriptInterface
    fun sendP2PMessage(ip: String, port: Int, message: String) {
        activity.p2pClient?.sendP2PMessage(ip, port, message)
    }

    // Контакты
    @JavascriptInterface
    fun setEditingContactAddress(address: String) {
        activity.setEditingContactAddress(address)
    }

    @JavascriptInterface
    fun clearEditingContactAddress() {
        // Passing null to the same setter clears the address.
        activity.setEditingContactAddress(null)
    }

    // Профиль
    @JavascriptInterface
    fun setIsEditingProfile(isEditing: Boolean) {
        activity.setEditingProfile(isEditing)
    }

    @JavascriptInterface
    fun saveImageToGallery(base64: String) {
        activity.saveImageToGallery(base64)
    }

    @JavascriptInterface
    fun saveFileToDownloads(base64: String, mimeType: String, fileName: String) {
        activity.saveFileToDownloads(base64, mimeType, fileName)
    }
}
