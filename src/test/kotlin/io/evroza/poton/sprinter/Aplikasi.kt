package io.evroza.poton.sprinter

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Launches [MainActivity] as the device does, and calls the plug-in as the web app's JS does. */
class Aplikasi {
    val activity: MainActivity
    private var nomor = 0

    init {
        // The device's installed WebView, which Capacitor checks at start.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "130.0.6723.58"
        })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Posts one Capacitor message to `androidBridge` and returns the reply the bridge evaluates. */
    fun panggil(metode: String, opsi: JSONObject = JSONObject()): JSONObject {
        val id = (++nomor).toString()
        val webView = shadowOf(activity.bridge.webView)
        val pesan = JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "Pelacak")
            .put("methodName", metode).put("options", opsi)
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(pesan.toString())
        val batas = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < batas) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = webView.lastEvaluatedJavascript
            if (js != null && js.contains("\"callbackId\":\"$id\"")) {
                return JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
            }
            Thread.sleep(10)
        }
        throw AssertionError("no reply to $metode")
    }
}
