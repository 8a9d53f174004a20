package ir.alrorel.app

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Plays the host's part (launching MainActivity) and the page's (posting to Capacitor's bridge). */
object Host {
  private var nextId = 0

  fun start(): MainActivity {
    // Bridge reads the WebView version, which Robolectric doesn't have.
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
      packageName = "com.google.android.webview"
      versionName = "130.0.6723.58"
    })
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  /** Sends what the page's `window.androidBridge.postMessage` sends; returns the callback id. */
  fun post(app: MainActivity, plugin: String, method: String, options: String = "{}"): String {
    val id = "${++nextId}"
    val handler = shadowOf(app.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    handler.postMessage("""{"callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""")
    return id
  }

  /** Runs the plugin thread and the main looper until the bridge answers call [id] to the page. */
  fun reply(app: MainActivity, id: String): String {
    var js: String? = null
    waitFor {
      js = shadowOf(app.bridge.webView).lastEvaluatedJavascript
      js?.contains("\"callbackId\":\"$id\"") == true
    }
    return js!!
  }

  fun call(app: MainActivity, plugin: String, method: String, options: String = "{}") =
    reply(app, post(app, plugin, method, options))

  fun idle() {
    for (looper in ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper()) shadowOf(looper).idle()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Idles the loopers until [check] holds, for work that the code runs on threads of its own. */
  fun waitFor(check: () -> Boolean) {
    repeat(250) {
      idle()
      if (check()) return
      Thread.sleep(20)
    }
    throw AssertionError("timed out")
  }
}
