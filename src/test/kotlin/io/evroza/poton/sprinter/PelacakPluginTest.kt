/*
 * Drives PelacakPlugin's web-facing methods through the Capacitor bridge with Aplikasi. It covers
 * mulai's option and permission checks, permission requests answered the way the system dialog
 * answers them, the settings pages, and the self-update flow of download, checks and installer
 * launch. galat returns the error object of a rejected call. JUnit makes a new instance per test,
 * so each test gets its own launched activity.
 */
package io.evroza.poton.sprinter

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.Signature
import android.os.PowerManager
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PelacakPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val aplikasi = Aplikasi()

    private fun galat(metode: String, opsi: JSONObject = JSONObject()) = aplikasi.panggil(metode, opsi).getJSONObject("error")

    @Test
    fun mulaiChecksOptionsAndPermissionThenStartsService() {
        // Each required key is checked in turn. The loop fills a key only after confirming its
        // message, so the next call reports the next missing key.
        val wajib = listOf("sesiId", "outletId", "courierId", "supabaseUrl", "anonKey", "accessToken", "refreshToken")
        val opsi = JSONObject()
        for (k in wajib) {
            assertEquals("parameter '$k' wajib diisi", galat("mulai", opsi).getString("message"))
            opsi.put(k, "$k-1")
        }
        // With every option set but no location permission, mulai is rejected with code
        // IZIN_LOKASI.
        assertEquals("IZIN_LOKASI", galat("mulai", opsi).getString("code"))

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // The static expired flag is set by reflection, to show that a successful mulai clears it.
        PengunggahTitik::class.java.getDeclaredField("sesiHangus").apply { isAccessible = true }.setBoolean(null, true)
        assertTrue(aplikasi.panggil("mulai", opsi).getBoolean("success"))
        val store = SesiStore(app)
        assertTrue(store.aktif)
        assertEquals("sesiId-1", store.sesiId)
        // No maximum duration is passed, yet the store holds 14 hours.
        assertEquals(14, store.maksDurasiJam)
        assertFalse(PengunggahTitik.sesiHangus)
        // mulai starts LayananPelacak with ACTION_MULAI.
        val intent = shadowOf(app).nextStartedService
        assertEquals(LayananPelacak::class.java.name, intent.component!!.className)
        assertEquals(LayananPelacak.ACTION_MULAI, intent.action)
    }

    @Test
    fun permissionRequestsAnswerWithEachAliasState() {
        // Before any request, each alias is in prompt and battery optimisation is not ignored.
        val awal = aplikasi.panggil("cekIzin").getJSONObject("data")
        for (alias in listOf("lokasi", "background", "notifikasi", "kamera")) assertEquals("prompt", awal.getString(alias))
        assertFalse(awal.getBoolean("abaikanBaterai"))

        val diminta = listOf(
            Triple("mintaIzinLokasi", "lokasi", listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)),
            Triple("mintaIzinBackground", "background", listOf(ACCESS_BACKGROUND_LOCATION)),
            Triple("mintaIzinNotifikasi", "notifikasi", listOf(POST_NOTIFICATIONS)),
            Triple("mintaIzinKamera", "kamera", listOf(CAMERA)),
        )
        // For each method: send the call, wait for the request to reach the activity, check which
        // permissions were asked for, grant them, then deliver the result. The pending call must
        // then resolve with its alias granted.
        for ((metode, alias, izin) in diminta) {
            val id = aplikasi.kirim(metode)
            // The request is whole once a task posted after it has run on the plug-in thread.
            val tuntas = CountDownLatch(1).also { aplikasi.activity.bridge.execute(it::countDown) }
            // This runs the main looper until the plug-in thread has passed the request, since the
            // request may be made on either thread.
            tunggu { tuntas.count == 0L }
            val permintaan = shadowOf(aplikasi.activity).lastRequestedPermission
            // The method name is the assertion message, so a failure names the request.
            assertEquals(metode, izin.toSet(), permintaan.requestedPermissions.toSet())
            shadowOf(app).grantPermissions(*permintaan.requestedPermissions)
            // The user's answer, delivered as the system's permission dialog delivers it.
            shadowOf(aplikasi.activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", permintaan.requestCode, Activity.RESULT_OK,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permintaan.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(izin.size) { PERMISSION_GRANTED })
            )
            assertEquals(metode, "granted", aplikasi.balasan(id).getJSONObject("data").getString(alias))
        }
    }

    @Test
    fun settingsPagesOpenForThisPackage() {
        // Calls the method and returns the activity it started.
        fun buka(metode: String): Intent {
            aplikasi.panggil(metode)
            return shadowOf(app).nextStartedActivity
        }
        val paket = "package:${app.packageName}"
        // Each settings page is opened with a package: URI for this app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to paket, buka("bukaSetelanApp").let { it.action to it.dataString })
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to paket, buka("bukaSetelanBaterai").let { it.action to it.dataString })
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Once the app already ignores battery optimisation, the general optimisation list opens
        // instead, with no package.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, buka("bukaSetelanBaterai").action)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to paket, buka("bukaSetelanPasang").let { it.action to it.dataString })
    }

    @Test
    fun selfUpdateDownloadsAndOpensInstaller() {
        assertFalse(aplikasi.panggil("bisaPasangSendiri").getJSONObject("data").getBoolean("diizinkan"))
        // The install permission is checked before any download, so even an unreachable URL gets
        // this error. Once permission is given, a missing url is reported.
        assertEquals("izin-pasang-belum-diberikan", galat("pasangPembaruan", JSONObject().put("url", "http://127.0.0.1:1/a.apk")).getString("message"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(aplikasi.panggil("bisaPasangSendiri").getJSONObject("data").getBoolean("diizinkan"))
        assertEquals("parameter 'url' wajib", galat("pasangPembaruan").getString("message"))

        // Port 0 lets the system choose a free loopback port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for ((jalur, ukuran) in listOf("/kecil.apk" to 1000, "/baru.apk" to 1_200_000)) {
            // Each path answers 200 with that many zero bytes.
            server.createContext(jalur) { t -> t.sendResponseHeaders(200, ukuran.toLong()); t.responseBody.use { it.write(ByteArray(ukuran)) } }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        try {
            // An unknown path gets 404 from HttpServer, reported with its status.
            assertEquals("unduhan gagal (HTTP 404)", galat("pasangPembaruan", JSONObject().put("url", "$url/hilang.apk")).getString("message"))
            // 1000 bytes are too small to accept. 1_200_000 bytes pass the size check but fail the
            // package check until archive info is set up below.
            assertTrue(galat("pasangPembaruan", JSONObject().put("url", "$url/kecil.apk")).getString("message").startsWith("berkas terlalu kecil"))
            assertEquals("berkas bukan pembaruan aplikasi ini", galat("pasangPembaruan", JSONObject().put("url", "$url/baru.apk")).getString("message"))
            // The platform reads the downloaded archive as this package, signed with the installed key.
            val kunci = arrayOf(Signature(ByteArray(8) { it.toByte() }))
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = kunci
            shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "pembaruan/poton-sprinter.apk").path,
                PackageInfo().apply { packageName = app.packageName; signatures = kunci })
            // With package name and signature matching, the call succeeds and reports the
            // downloaded size.
            assertEquals(1_200_000, aplikasi.panggil("pasangPembaruan", JSONObject().put("url", "$url/baru.apk")).getJSONObject("data").getInt("byte"))
        } finally {
            server.stop(0)
        }
        // The archive stays in the cache under pembaruan/poton-sprinter.apk.
        assertEquals(1_200_000L, File(app.cacheDir, "pembaruan/poton-sprinter.apk").length())
        // The installer opens through this app's FileProvider URI with the package-archive MIME
        // type and a read grant.
        val pasang = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pasang.action)
        assertEquals("content://io.evroza.poton.sprinter.fileprovider/pembaruan/poton-sprinter.apk", pasang.dataString)
        assertEquals("application/vnd.android.package-archive", pasang.type)
        assertTrue(pasang.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
