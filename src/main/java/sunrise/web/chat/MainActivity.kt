/*
 * Hosts the chat page in a full-screen WebView and connects it to native code. The page calls in
 * through the objects registered as Android and P2PBridge, while relay replies and direct UDP
 * messages come back out as JavaScript strings. onCreate builds everything in order and hands one
 * kept peer id to both the UDP client and the page's URL fragment. Editor flags set by the page
 * steer the back key, and page-supplied base64 data is saved through MediaStore. onDestroy stops
 * the UDP client and closes the bridge.
 */
package sunrise.web.chat

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import java.util.UUID

class MainActivity : Activity() {

    lateinit var webView: WebView
        private set
    private lateinit var bridge: P2PBridge
    var p2pClient: WEBP2P? = null
        private set

    // Editor state set by the page; the back key closes an open editor instead of leaving.
    private var editingContactAddress: String? = null
    private var isEditingProfile = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        setContentView(webView)

        // The peer id is made once and kept, so the relay knows this device by the same id.
        val prefs = getPreferences(MODE_PRIVATE)
        // getPreferences is per activity class, so every instance of this activity reads the same
        // id; the first run stores a random UUID asynchronously with apply.
        val peerId = prefs.getString(PEER_ID_KEY, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(PEER_ID_KEY, it).apply() }

        bridge = P2PBridge(webView, AppConfig.RELAY_WS_URL)
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        webView.addJavascriptInterface(P2PBridgeJS(bridge), "P2PBridge")
        // Messages from the UDP client arrive as ip, port and text and become an onP2PMessage
        // call; both strings are escaped, so hi "you" plus a newline reaches the page as \"you\"\n
        // inside quotes.
        p2pClient = WEBP2P(peerId, ::callJs) { ip, port, text ->
            callJs("onP2PMessage(\"${jsEscape(ip)}\", $port, \"${jsEscape(text)}\")")
        }
        webView.loadUrl("file:///android_asset/index.html#$peerId")
    }

    private fun callJs(script: String) {
        // Posting lets callbacks from other threads use this, since WebView calls belong on its UI
        // thread.
        webView.post { webView.evaluateJavascript(script, null) }
    }

    /** Escapes text for a double-quoted JavaScript string, as P2PBridge does with its frames. */
    private fun jsEscape(text: String) = text
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")

    fun setEditingContactAddress(address: String?) {
        editingContactAddress = address
    }

    fun setEditingProfile(isEditing: Boolean) {
        isEditingProfile = isEditing
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onBackPressed() {
        val address = editingContactAddress
        when {
            // An open contact editor wins over the profile editor; the address is escaped because
            // it came from the page.
            address != null -> webView.evaluateJavascript("closeContactEditor(\"${jsEscape(address)}\")", null)
            isEditingProfile -> webView.evaluateJavascript("closeProfileEditor()", null)
            else -> super.onBackPressed()
        }
    }

    fun saveImageToGallery(base64: String) {
        save(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, base64, "image/png",
            "image_${System.currentTimeMillis()}.png", Environment.DIRECTORY_PICTURES)
    }

    fun saveFileToDownloads(base64: String, mimeType: String, fileName: String) {
        save(MediaStore.Downloads.EXTERNAL_CONTENT_URI, base64, mimeType, fileName, Environment.DIRECTORY_DOWNLOADS)
    }

    /** Writes the decoded bytes through MediaStore; called on the WebView's thread, so the Toast is posted. */
    private fun save(collection: Uri, base64: String, mimeType: String, fileName: String, directory: String) {
        // Any failure, from a bad base64 string to a null insert result, ends in the catch and
        // yields the failure text instead of the saved text.
        val message = try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
            }
            // error throws, so a null Uri is handled by the catch below.
            val uri = contentResolver.insert(collection, values) ?: error("MediaStore insert failed")
            contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            "Сохранено: $fileName"
        } catch (e: Exception) {
            Log.e("SAVE", "❌ Не удалось сохранить $fileName", e)
            "Не удалось сохранить $fileName"
        }
        // The Toast is shown on the UI thread whatever thread called save.
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    override fun onDestroy() {
        // Stopping the UDP client frees its socket and closing the bridge ends the relay
        // connection, both before super.
        p2pClient?.stop()
        bridge.close()
        super.onDestroy()
    }

    private companion object {
        const val PEER_ID_KEY = "peer_id"
    }
}
