/*
 * Runs a foreground service that records GPS fixes while the stored work session is active. Each
 * fix passes through recording, accuracy and speed rules and is queued locally as a point. The
 * queued points are then uploaded in batches on a single background executor. The same executor
 * also rotates a session that has run too long and does the final flush and close when work stops.
 * Location callbacks and stop requests run on the main looper, where the movement state lives. The
 * executor's shutdown flag doubles as the marker that work has already stopped.
 */
package io.evroza.poton.sprinter

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.time.Instant
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LayananPelacak : Service() {

    companion object {
        const val ACTION_MULAI = "io.evroza.poton.sprinter.MULAI"
        const val ACTION_SELESAI = "io.evroza.poton.sprinter.SELESAI"
        const val EXTRA_ALASAN = "alasan"
        private const val CHANNEL = "poton_pelacak"
        private const val NOTIF_ID = 41
        /**
         * Largest number of points per upload request; flushSekali treats a batch smaller than
         * this as the queue being drained.
         */
        private const val BATCH_HTTP = 100
        // cek SOFT (stop baik-baik) dilakukan periodik
        private const val CEK_AKUN_MS = 30 * 60 * 1000L

        @Volatile
        var berjalan = false
            private set
    }

    private lateinit var store: SesiStore
    private lateinit var antrean: AntreanTitik
    private lateinit var fused: FusedLocationProviderClient
    private lateinit var pengunggah: ExecutorService

    /**
     * Sliding window of accepted samples used to decide whether the courier is moving; it is
     * touched only from location callbacks on the main looper.
     */
    private val riwayat = ArrayDeque<Sampel>()
    /**
     * Last fix that passed every filter; rejected fixes never replace it, so the speed check
     * compares against the last good point.
     */
    private var terakhirDiterima: TitikMentah? = null
    /**
     * Starts true, so the first location request uses the moving interval.
     */
    private var bergerakSekarang = true
    /**
     * Zero means the very first accepted fix triggers an account check at once.
     */
    private var terakhirCekAkun = 0L
    /**
     * Makes the receiver report one event per off/on transition instead of one per broadcast.
     */
    private var gpsSempatMati = false
    /**
     * Set on the main thread in rotasiSesi and cleared on the executor thread, hence volatile.
     */
    @Volatile private var rotasiJalan = false
    // backoff gagal-rotasi — supaya kalau bukaSesi terus gagal, rotasi tidak dicoba lagi di tiap fix GPS.
    @Volatile private var rotasiGagal = 0
    /**
     * Time of the last failed rotation, reset to null after a successful one; fed with rotasiGagal
     * into AturanRekam.perluRotasiSesi.
     */
    @Volatile private var rotasiGagalPada: Long? = null

    // pantau GPS dinyalakan/dimatikan (PROVIDERS_CHANGED)
    private val penerimaGps = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != LocationManager.PROVIDERS_CHANGED_ACTION) return
            // Work already stopped: the receiver lives on until onDestroy.
            if (pengunggah.isShutdown) return
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            val nyala = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (!nyala && !gpsSempatMati) {
                gpsSempatMati = true
                perbaruiNotif("GPS dimatikan — nyalakan kembali!")
                pengunggah.execute {
                    PengunggahTitik.kirimKejadian(store, "gps_mati", null, System.currentTimeMillis())
                }
            } else if (nyala && gpsSempatMati) {
                gpsSempatMati = false
                perbaruiNotif(null)
                pengunggah.execute {
                    PengunggahTitik.kirimKejadian(store, "gps_nyala", null, System.currentTimeMillis())
                }
            }
        }
    }

    private val lokasiCallback = object : LocationCallback() {
        override fun onLocationResult(hasil: LocationResult) {
            // A result can carry several locations; each is processed in order, and the battery
            // level is read at processing time, not at fix time.
            for (loc in hasil.locations) {
                prosesFix(
                    TitikMentah(
                        lat = loc.latitude,
                        lng = loc.longitude,
                        akurasiM = if (loc.hasAccuracy()) loc.accuracy.toDouble() else null,
                        kecepatanMs = if (loc.hasSpeed()) loc.speed.toDouble() else null,
                        arah = if (loc.hasBearing()) loc.bearing.toDouble() else null,
                        baterai = bacaBaterai(),
                        timestamp = loc.time,
                    )
                )
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        store = SesiStore(this)
        antrean = AntreanTitik(this)
        fused = LocationServices.getFusedLocationProviderClient(this)
        pengunggah = Executors.newSingleThreadExecutor()
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(penerimaGps, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, including a null intent from a START_STICKY restart, falls through to
        // starting work if a session is active.
        when (intent?.action) {
            ACTION_SELESAI -> {
                selesaiKerja(intent.getStringExtra(EXTRA_ALASAN) ?: "manual", patchServer = true)
                return START_NOT_STICKY
            }
        }
        if (!store.aktif) {
            // tidak ada sesi — jangan bawa foreground
            stopSelf()
            return START_NOT_STICKY
        }
        jadiForeground()
        // mulaiUpdates may stop everything when permission is missing, which is why the executor
        // is checked right after.
        mulaiUpdates(AturanRekam.intervalMs(bergerakSekarang))
        // Without the location permission mulaiUpdates has already stopped the work.
        if (pengunggah.isShutdown) return START_NOT_STICKY
        berjalan = true
        return START_STICKY
    }

    /** Satu fix GPS — kebijakan rekam, throttle, queue, lalu coba flush ke server. */
    private fun prosesFix(fix: TitikMentah) {
        val sekarang = System.currentTimeMillis()

        // rotasi sesi setelah maksDurasiJam; backoff gagal ikut diperhitungkan di AturanRekam.
        val mulaiSesi = store.mulaiPadaAtauNull()
        // Rotation runs asynchronously, so this fix is still judged against the old session start.
        if (AturanRekam.perluRotasiSesi(
                mulaiSesi, store.maksDurasiJam, sekarang, rotasiGagal, rotasiGagalPada
            )) {
            rotasiSesi()
        }

        // sesi hangus menurut PengunggahTitik → hentikan kerja tanpa menutup sesi di server.
        if (PengunggahTitik.sesiHangus) {
            // Posted rather than called directly so the stop runs after the current callback
            // returns; the return skips the rest of this fix.
            Handler(Looper.getMainLooper()).post { selesaiKerja("sesi_hangus", patchServer = false) }
            return
        }

        // cek periodik: akun nonaktif → stop dan tutup sesi di server
        if (sekarang - terakhirCekAkun > CEK_AKUN_MS) {
            // The timer is reset before the result is known, so an unanswered check is not retried
            // on every fix.
            terakhirCekAkun = sekarang
            pengunggah.execute {
                val cek = PengunggahTitik.akunMasihAktif(store)
                // Only an explicit false stops work; null (no answer) leaves it running.
                if (cek == false) {
                    Handler(Looper.getMainLooper()).post { selesaiKerja("akun_nonaktif", patchServer = true) }
                }
            }
        }

        if (!AturanRekam.bolehMerekam(store.aktif, store.sesiId, mulaiSesi, null, sekarang)) return
        if (!AturanRekam.akurasiOk(fix.akurasiM)) return
        // Implausible jumps are dropped here, before they reach the movement window.
        if (!AturanRekam.kecepatanMasukAkal(terakhirDiterima, fix)) return

        // klasifikasi gerak (jendela dorong) + kirim frekuensi adaptif
        riwayat.addLast(Sampel(fix.lat, fix.lng, fix.timestamp))
        // Trims by the fix timestamp against the current wall clock, so samples older than
        // RIWAYAT_WINDOW_MS are dropped from the front.
        while (riwayat.isNotEmpty() && riwayat.first().timestamp < sekarang - AturanRekam.RIWAYAT_WINDOW_MS) {
            riwayat.removeFirst()
        }
        val bergerak = AturanRekam.sedangBergerak(riwayat.toList(), sekarang)
        terakhirDiterima = fix

        // Without outlet or courier IDs the point is not queued, although the window and
        // terakhirDiterima were already updated.
        val outletId = store.outletId ?: return
        val courierId = store.courierId ?: return
        antrean.enqueue(
            TitikAntre(
                outletId = outletId,
                courierId = courierId,
                lat = fix.lat,
                lng = fix.lng,
                akurasiM = fix.akurasiM,
                kecepatanMs = fix.kecepatanMs,
                arah = fix.arah,
                baterai = fix.baterai,
                sumber = "gps",
                bergerak = bergerak,
                direkamPada = Instant.ofEpochMilli(fix.timestamp).toString(),
                queuedAt = sekarang,
            )
        )

        // Location updates are re-requested only when movement state flips, switching to the
        // interval for the new state.
        if (bergerak != bergerakSekarang) {
            bergerakSekarang = bergerak
            mulaiUpdates(AturanRekam.intervalMs(bergerak))
        }

        if (AturanRekam.waktunyaFlush(antrean.queuedAtTerlama(), antrean.jumlah(), sekarang, bergerak)) {
            pengunggah.execute { flushSekali() }
        }
    }

    /** Kirim batch antre sampai habis atau gagal. Dipanggil dari thread executor. */
    private fun flushSekali() {
        // With 250 points queued this sends 100, 100, then 50 and stops at the short batch; with
        // exactly 200 a third call returns empty and ends the loop.
        while (true) {
            val batch = antrean.ambilBatch(BATCH_HTTP)
            if (batch.isEmpty()) return
            if (!PengunggahTitik.unggahBatch(store, batch)) return // gagal — tetap di antrean, coba lagi nanti
            // Points are deleted by ID only after a successful upload, so a failed batch stays
            // queued intact.
            antrean.hapus(batch.map { it.id })
            store.terakhirKirim = System.currentTimeMillis()
            if (batch.size < BATCH_HTTP) return
        }
    }

    /** Auto-rotasi: tutup sesi lama (auto_jam_tutup) lalu buka sesi baru. Throttle via rotasiJalan. */
    private fun rotasiSesi() {
        // Guard against starting a second rotation while one is queued or running, since every fix
        // past the limit calls this.
        if (rotasiJalan) return
        rotasiJalan = true
        pengunggah.execute {
            try {
                // Flushing first sends the old session's points before that session is closed.
                flushSekali() // pastikan titik sesi lama tuntas dulu
                PengunggahTitik.tutupSesi(store, "auto_jam_tutup")
                val baru = PengunggahTitik.bukaSesi(store)
                if (baru != null) {
                    store.gantiSesi(baru, System.currentTimeMillis())
                    rotasiGagal = 0
                    rotasiGagalPada = null
                } else {
                    // Bumps the failure count and time so AturanRekam can hold back the next
                    // attempt.
                    rotasiGagal++
                    rotasiGagalPada = System.currentTimeMillis()
                }
            } finally {
                // In finally so an exception in flush or the session calls cannot leave rotation
                // blocked forever.
                rotasiJalan = false
            }
        }
    }

    /** Tutup kerja — patchServer: tutup juga sesi di server dengan alasan yang diberikan. */
    private fun selesaiKerja(alasan: String, patchServer: Boolean) {
        // Several fixes of one batch each post a stop; only the first does the work.
        if (pengunggah.isShutdown) return
        berjalan = false
        fused.removeLocationUpdates(lokasiCallback)
        // The final task is queued before shutdown; shutdown still lets queued tasks finish, in
        // submission order.
        pengunggah.execute {
            flushSekali() // buang sisa antrean sebelum ditutup
            if (patchServer) PengunggahTitik.tutupSesi(store, alasan)
            // Anything the final flush failed to upload is discarded here.
            antrean.bersihkan() // sisa antrean dibuang
            store.tandaiSelesai()
        }
        pengunggah.shutdown()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    @SuppressLint("MissingPermission")
    private fun mulaiUpdates(intervalMs: Long) {
        // Only fine location permission is checked.
        val cabut = PackageManager.PERMISSION_GRANTED !=
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (cabut) {
            // Queued before selesaiKerja, so on the single thread this event is sent before the
            // final flush and close.
            pengunggah.execute {
                PengunggahTitik.kirimKejadian(store, "izin_dicabut", null, System.currentTimeMillis())
            }
            selesaiKerja("izin_dicabut", patchServer = true)
            return
        }
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(intervalMs / 2)
            .setWaitForAccurateLocation(false)
            .build()
        fused.removeLocationUpdates(lokasiCallback) // idempotent — lepas update lama kalau ada
        // Delivering on the main looper keeps prosesFix and all its unguarded fields on one
        // thread.
        fused.requestLocationUpdates(req, lokasiCallback, Looper.getMainLooper())
    }

    private fun jadiForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Pelacakan kerja", NotificationManager.IMPORTANCE_LOW)
        )
        val notif = buatNotif(null)
        // From API 29 the location foreground-service type is passed explicitly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun buatNotif(peringatan: String?): Notification {
        // With no launch intent the notification simply has no tap action.
        val buka = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Poton · merekam lokasi")
            .setContentText(peringatan ?: "Berjalan terus selama akun sprinter aktif.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setContentIntent(buka)
            .build()
    }

    private fun perbaruiNotif(peringatan: String?) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The same ID replaces the ongoing notification instead of adding another.
        nm.notify(NOTIF_ID, buatNotif(peringatan))
    }

    private fun bacaBaterai(): Int? {
        val bm = getSystemService(BATTERY_SERVICE) as? BatteryManager ?: return null
        val p = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Any value outside 0..100, as from a device that cannot report capacity, becomes null.
        return if (p in 0..100) p else null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        berjalan = false
        fused.removeLocationUpdates(lokasiCallback)
        unregisterReceiver(penerimaGps)
        // selesaiKerja may already have shut the executor; otherwise it is shut down here without
        // waiting for queued work.
        if (!pengunggah.isShutdown) pengunggah.shutdown()
        super.onDestroy()
    }
}
