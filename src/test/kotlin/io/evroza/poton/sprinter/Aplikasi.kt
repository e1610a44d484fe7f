package io.evroza.poton.sprinter

import android.content.pm.PackageInfo
import android.location.Location
import android.os.Looper
import com.getcapacitor.MessageHandler
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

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

    /** Posts one Capacitor message to `androidBridge`; returns its callback id. */
    fun kirim(metode: String, opsi: JSONObject = JSONObject()): String {
        val id = (++nomor).toString()
        val pesan = JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "Pelacak")
            .put("methodName", metode).put("options", opsi)
        (shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler)
            .postMessage(pesan.toString())
        return id
    }

    /** The reply the bridge evaluates for callback [id]. */
    fun balasan(id: String): JSONObject {
        val webView = shadowOf(activity.bridge.webView)
        tunggu { webView.lastEvaluatedJavascript?.contains("\"callbackId\":\"$id\"") == true }
        return JSONObject(webView.lastEvaluatedJavascript.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
    }

    fun panggil(metode: String, opsi: JSONObject = JSONObject()) = balasan(kirim(metode, opsi))
}

/** Runs the main looper until [syarat] holds, as the device's main thread would. */
fun tunggu(syarat: () -> Boolean) {
    val batas = System.currentTimeMillis() + 30_000
    while (!syarat()) {
        check(System.currentTimeMillis() < batas) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** A queued point at [lat], as the service queues it. */
fun titik(lat: Double) = TitikAntre(
    outletId = "o1", courierId = "c1", lat = lat, lng = 106.8, akurasiM = 5.0, kecepatanMs = null,
    arah = null, baterai = 80, sumber = "gps", bergerak = true, direkamPada = "2026-12-17T08:00:00Z", queuedAt = 0
)

private fun <T> bidang(layanan: LayananPelacak, nama: String) =
    LayananPelacak::class.java.getDeclaredField(nama).apply { isAccessible = true }.get(layanan) as T

/** Hands the service a GPS fix, as the device does through its LocationCallback. */
fun fix(layanan: LayananPelacak, waktu: Long, lat: Double, akurasi: Float = 5f) {
    val lokasi = Location("fused").apply { latitude = lat; longitude = 106.8; accuracy = akurasi; time = waktu }
    bidang<LocationCallback>(layanan, "lokasiCallback").onLocationResult(LocationResult.create(listOf(lokasi)))
}

/** Lets the service's upload thread and the main looper finish what they were handed. */
fun tuntaskan(layanan: LayananPelacak) {
    val pengunggah = bidang<ExecutorService>(layanan, "pengunggah")
    repeat(2) {
        shadowOf(Looper.getMainLooper()).idle()
        if (pengunggah.isShutdown) pengunggah.awaitTermination(10, TimeUnit.SECONDS) else pengunggah.submit {}.get()
    }
    shadowOf(Looper.getMainLooper()).idle()
}
