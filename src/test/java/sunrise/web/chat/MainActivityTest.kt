/*
 * Runs MainActivity under Robolectric against the shared relay and checks start-up, the back key
 * and the two save paths. Each test sets up a fresh activity, takes the object the page sees as
 * Android from the WebView shadow, and destroys the activity afterwards so its UDP port and relay
 * connection are gone before the next test. Page calls are observed through the last evaluated
 * script, and toasts only after the main looper is idled.
 */
package sunrise.web.chat

import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var appInterface: WebAppInterface

    @Before
    fun start() {
        // Reading the lazy relay starts it once, so it is listening before onCreate's clients
        // reach for it.
        relay
        activity = controller.setup().get()
        // Saves and editor flags go through this interface rather than the activity, as the page
        // would call them.
        appInterface = shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface
    }

    @After
    fun stop() {
        controller.destroy()
    }

    @Test
    fun startOpensThePageWithBothInterfacesAndAKeptPeerId() {
        assertEquals("Sunrise Chat", activity.title)
        val colours = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorPrimary))
        assertEquals(activity.getColor(R.color.purple_500), colours.getColor(0, 0))
        colours.recycle()
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("P2PBridge") is P2PBridgeJS)

        // The peer id is read back from the loaded URL's fragment.
        val peerId = activity.webView.peerId
        assertEquals("file:///android_asset/index.html#$peerId", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(peerId, activity.p2pClient!!.myPeerId)
        // A second instance shares the activity's preferences, so it must load the same id.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(peerId, again.get().webView.peerId)
        again.destroy()

        // Every function the Kotlin side calls by name must exist in the bundled page.
        val page = activity.assets.open("index.html").bufferedReader().readText()
        listOf("onP2PConnected", "onP2PError", "onRpcMessageFromNode", "onIncomingMessageFromWebSocket",
            "onStunSuccess", "onP2PMessage", "closeContactEditor", "closeProfileEditor")
            .forEach { assertTrue("page defines $it", page.contains("function $it(")) }
    }

    @Test
    @Suppress("DEPRECATION")
    fun backClosesAnOpenEditorAndOtherwiseLeaves() {
        // The quote checks escaping: addr "1" must arrive as "addr \"1\"".
        appInterface.setEditingContactAddress("addr \"1\"")
        activity.onBackPressed()
        assertEquals("closeContactEditor(\"addr \\\"1\\\"\")", activity.webView.lastJs)
        assertFalse(activity.isFinishing)

        // The contact is cleared first, since a set address would still take precedence over the
        // profile editor.
        appInterface.clearEditingContactAddress()
        appInterface.setIsEditingProfile(true)
        activity.onBackPressed()
        assertEquals("closeProfileEditor()", activity.webView.lastJs)
        assertFalse(activity.isFinishing)

        // With neither editor open, the default back handling finishes the activity.
        appInterface.setIsEditingProfile(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun saveImageWritesAPngIntoPictures() {
        val bytes = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        // DEFAULT encoding adds a line break, which the decoder has to accept.
        appInterface.saveImageToGallery(Base64.encodeToString(bytes, Base64.DEFAULT))
        val (name, mime, saved) = readBack(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        assertTrue(name, name.endsWith(".png"))
        assertEquals("image/png", mime)
        assertArrayEquals(bytes, saved)
        assertEquals("Сохранено: $name", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveFileWritesIntoDownloadsUnderItsNameAndType() {
        val bytes = "привет, файл".toByteArray()
        // NO_WRAP and Cyrillic text check that multi-byte UTF-8 content survives unchanged.
        appInterface.saveFileToDownloads(Base64.encodeToString(bytes, Base64.NO_WRAP), "text/plain", "notes.txt")
        assertEquals(Triple("notes.txt", "text/plain", bytes.toList()),
            readBack(MediaStore.Downloads.EXTERNAL_CONTENT_URI).let { Triple(it.first, it.second, it.third.toList()) })
        assertEquals("Сохранено: notes.txt", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveFailsWithAToastWhenTextIsNotBase64() {
        // Invalid base64 must give the failure toast and leave no row in Downloads.
        appInterface.saveFileToDownloads("not base64", "text/plain", "bad.txt")
        // The toast is posted via runOnUiThread, so the looper must run before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Не удалось сохранить bad.txt", ShadowToast.getTextOfLatestToast())
        activity.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)
            .use { assertEquals(0, it?.count ?: 0) }
    }

    /**
     * Idles the looper for the toast, requires exactly one row in the collection, and reads its
     * bytes back through a content Uri built from the row's _ID.
     */
    private fun readBack(collection: Uri): Triple<String, String, ByteArray> {
        shadowOf(Looper.getMainLooper()).idle()
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE)
        activity.contentResolver.query(collection, columns, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            val uri = Uri.withAppendedPath(collection, it.getLong(0).toString())
            val bytes = activity.contentResolver.openInputStream(uri)!!.use { input -> input.readBytes() }
            return Triple(it.getString(1), it.getString(2), bytes)
        }
    }
}
