/*
 * Runs LayananPelacak as a Robolectric service against the Supabase test server. GPS fixes are fed
 * straight into its location callback, then tuntaskan drains its upload thread and main looper
 * before the server tables, the local queue and the session store are read. Most tests store a
 * session with simpanSesi, start the service with ACTION_MULAI, and follow one path: filtering and
 * flushing, GPS toggling, an inactive account, session rotation, expired tokens, a revoked
 * permission, finishing, status and boot restart. PengunggahTitik's expired flag is static, so it
 * is reset before every test.
 */
package io.evroza.poton.sprinter

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LayananPelacakTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = SupabaseUji()
    private val store = SesiStore(app)
    /**
     * Starting 10 minutes back keeps every fix time used here (up to index 19, 570 s later) before
     * the present.
     */
    private val awal = System.currentTimeMillis() - 10 * 60_000

    @Before
    fun siapkan() {
        // The expired flag lives on PengunggahTitik itself and would otherwise leak between tests.
        PengunggahTitik.resetHangus()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // An active courier row for c1, which the service's account check looks up.
        server.tambah("couriers", JSONObject().put("id", "c1").put("aktif", true))
    }

    @After
    fun bereskan() = server.close()

    private fun jalankan(intent: Intent = Intent().setAction(LayananPelacak.ACTION_MULAI)): ServiceController<LayananPelacak> =
        Robolectric.buildService(LayananPelacak::class.java, intent).create().startCommand(0, 1)

    /** A fix every 30 s, 100 m apart: a courier on the move. */
    private fun jalan(layanan: LayananPelacak, dari: Int, sampai: Int) {
        for (i in dari..sampai) fix(layanan, awal + i * 30_000L, -6.2 - i * 0.0009)
    }

    /**
     * Reads one session row by id from the server's sesi_kerja table.
     */
    private fun sesi(id: String) = server.baris("sesi_kerja", "id=eq.$id").getJSONObject(0)

    /**
     * Lists the jenis of each event row in the order the server returns them.
     */
    private fun kejadian() = server.baris("kejadian_pelacakan").let { a -> List(a.length()) { a.getJSONObject(it).getString("jenis") } }

    @Test
    fun recordsFiltersQueuesAndFlushes() {
        server.simpanSesi(store)
        val layanan = jalankan().get()
        jalan(layanan, 0, 0)
        // A fix with 150 m accuracy, then a jump far off the path. Both must be dropped.
        fix(layanan, awal + 30_000, -6.2005, akurasi = 150f)
        fix(layanan, awal + 60_000, -6.25) // 5.5 km in a minute
        jalan(layanan, 1, 9)
        tuntaskan(layanan)
        val baris = server.baris("lokasi_sprinter")
        assertEquals(10, baris.length())
        // Row 1 is fix i=1 (-6.2 - 0.0009), so neither rejected fix reached the server, and the
        // queue is empty once uploaded.
        assertEquals(-6.2009, baris.getJSONObject(1).getDouble("lat"), 1e-9)
        assertEquals(0, AntreanTitik(app).jumlah())

        // With the server gone, uploads fail, so all ten new points must stay queued.
        server.close()
        jalan(layanan, 10, 19)
        tuntaskan(layanan)
        assertEquals(10, AntreanTitik(app).jumlah())
    }

    @Test
    fun gpsOffAndOnSendOneEventEach() {
        server.simpanSesi(store)
        val layanan = jalankan().get()
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // GPS is turned off and the change is broadcast. The service then posts its warning on
        // notification 41.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        tuntaskan(layanan)
        val notif = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(41)
        assertEquals("GPS dimatikan — nyalakan kembali!", notif.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        tuntaskan(layanan)
        // Turning GPS off and on again records exactly one event for each change, in order.
        assertEquals(listOf("gps_mati", "gps_nyala"), kejadian())
    }

    @Test
    fun inactiveAccountStopsAndClosesSession() {
        // c2's row is inactive. Its first fix leads the service to stop itself and close the
        // session as akun_nonaktif.
        server.tambah("couriers", JSONObject().put("id", "c2").put("aktif", false))
        server.simpanSesi(store, "c2")
        val sesiId = store.sesiId!!
        val layanan = jalankan().get()
        jalan(layanan, 0, 0)
        tuntaskan(layanan)
        assertTrue(shadowOf(layanan).isStoppedBySelf)
        assertEquals("akun_nonaktif", sesi(sesiId).getString("alasan_stop"))
    }

    @Test
    fun rotationClosesOldSessionAndKeepsNewId() {
        // A session started 15 hours ago exceeds the 14-hour maximum simpanSesi stores, so the
        // first fix triggers rotation.
        server.simpanSesi(store, mulaiPada = System.currentTimeMillis() - 15 * 3_600_000L)
        val lama = store.sesiId!!
        val layanan = jalankan().get()
        jalan(layanan, 0, 0)
        tuntaskan(layanan)
        assertEquals("auto_jam_tutup", sesi(lama).getString("alasan_stop"))
        // The store now holds a different session id, whose server row is still open (selesai
        // null).
        val baru = store.sesiId!!
        assertNotEquals(lama, baru)
        assertTrue(sesi(baru).isNull("selesai"))
    }

    @Test
    fun expiredSessionStopsWithoutClosingServerSession() {
        server.simpanSesi(store)
        val sesiId = store.sesiId!!
        // A stale access token with a refresh token the server refuses makes the first upload mark
        // the session expired.
        store.simpanToken("basi", "sudah-dipakai")
        val layanan = jalankan().get()
        jalan(layanan, 0, 0)
        tuntaskan(layanan)
        assertTrue(PengunggahTitik.sesiHangus)
        jalan(layanan, 1, 2) // two fixes before the main looper runs, as one batch of fixes delivers them
        tuntaskan(layanan)
        // Once expired, the service stops and clears the store, but the server's session row is
        // left open.
        assertTrue(shadowOf(layanan).isStoppedBySelf)
        assertFalse(store.aktif)
        assertTrue(sesi(sesiId).isNull("selesai"))
    }

    @Test
    fun revokedPermissionSendsEventStopsAndClosesSession() {
        // Without fine location, starting the service records izin_dicabut, stops it, and closes
        // the session with that reason.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        server.simpanSesi(store)
        val sesiId = store.sesiId!!
        val layanan = jalankan().get()
        tuntaskan(layanan)
        assertEquals(listOf("izin_dicabut"), kejadian())
        assertTrue(shadowOf(layanan).isStoppedBySelf)
        assertEquals("izin_dicabut", sesi(sesiId).getString("alasan_stop"))
    }

    @Test
    fun selesaiFlushesClosesSessionAndClearsStore() {
        server.simpanSesi(store)
        val sesiId = store.sesiId!!
        val layanan = jalankan()
        jalan(layanan.get(), 0, 2)
        // selesai goes through the plug-in from a separate Aplikasi. It only starts the service
        // with a new intent, which is delivered next.
        assertTrue(Aplikasi().panggil("selesai", JSONObject().put("alasan", "shift_habis")).getBoolean("success"))
        layanan.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2) // delivered as Android would
        tuntaskan(layanan.get())
        // The three queued fixes are uploaded before the session is closed, leaving the queue
        // empty and the store inactive.
        assertEquals(3, server.baris("lokasi_sprinter").length())
        assertEquals("shift_habis", sesi(sesiId).getString("alasan_stop"))
        assertEquals(0, AntreanTitik(app).jumlah())
        assertFalse(store.aktif)
    }

    @Test
    fun statusReportsRunningSession() {
        // Here mulai runs through the plug-in with a real token pair, and the service is started
        // from the intent it produced.
        val pasangan = server.masuk()
        val aplikasi = Aplikasi()
        val opsi = JSONObject().put("sesiId", "s1").put("outletId", "o1").put("courierId", "c1")
            .put("supabaseUrl", server.url).put("anonKey", SupabaseUji.ANON)
            .put("accessToken", pasangan.getString("access_token")).put("refreshToken", pasangan.getString("refresh_token"))
        aplikasi.panggil("mulai", opsi)
        val layanan = jalankan(shadowOf(app).nextStartedService).get()
        jalan(layanan, 0, 9)
        tuntaskan(layanan)
        val status = aplikasi.panggil("status").getJSONObject("data")
        assertTrue(status.getBoolean("aktif"))
        assertEquals(0, status.getInt("antre"))
        // After ten fixes are uploaded, status reports a send time, and the tokens handed back are
        // the ones mulai was given.
        assertTrue(status.getLong("terakhirKirim") > 0)
        assertTrue(status.getBoolean("gpsAktif"))
        assertEquals(pasangan.getString("access_token"), status.getString("accessToken"))
        assertEquals(pasangan.getString("refresh_token"), status.getString("refreshToken"))
    }

    @Test
    fun bootRestartsOnlyAnActiveSession() {
        // Broadcasts the action to this package, runs the main looper so the receiver acts, and
        // returns any service it started.
        fun terima(aksi: String): Intent? {
            app.sendBroadcast(Intent(aksi).setPackage(app.packageName))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService
        }
        // Without a stored session, boot starts nothing. With one, boot and app update start the
        // service, but a time-zone change does not.
        assertNull(terima(Intent.ACTION_BOOT_COMPLETED))
        server.simpanSesi(store)
        assertEquals(LayananPelacak.ACTION_MULAI, terima(Intent.ACTION_BOOT_COMPLETED)?.action)
        assertEquals(LayananPelacak.ACTION_MULAI, terima(Intent.ACTION_MY_PACKAGE_REPLACED)?.action)
        assertNull(terima(Intent.ACTION_TIMEZONE_CHANGED))
    }
}
