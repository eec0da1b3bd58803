package sunrise.web.chat

import android.os.Looper
import android.webkit.WebView
import java.net.URI
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import relay.RelayStub

/** One relay stand-in for the whole run, on the ports that AppConfig reads (set in the pom). */
val relay: RelayStub by lazy {
    // The WebSocket port comes from the relay URL. The lazy value starts the relay once per JVM,
    // on first use.
    RelayStub(URI(AppConfig.RELAY_WS_URL).port, AppConfig.RELAY_PORT).also { it.start() }
}

/** Runs the main looper until [condition] holds; other threads post to it meanwhile. */
fun await(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
        // Idling runs what other threads posted, such as callJs, before the condition is checked
        // again; after 10 s the wait fails.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

val WebView.lastJs: String? get() = shadowOf(this).lastEvaluatedJavascript

val WebView.peerId: String get() = shadowOf(this).lastLoadedUrl.substringAfter('#')

/** The JSON in the one string argument of a page call such as onRpcMessageFromNode("..."). */
fun jsonArgument(script: String): JSONObject =
    JSONObject(JSONObject("{\"s\":" + script.substringAfter('(').substringBeforeLast(')') + "}").getString("s"))
