/*
 * Bridges a web layer to native Android features through Capacitor. To track, `mulai` checks its
 * parameters and the location permission, writes session credentials to `SesiStore`, resets the
 * expiry count and starts the foreground `LayananPelacak`. `selesai` stops the service, and
 * `status` reads back what was stored. Permission requests all finish in `izinSelesai`, which
 * answers with the same map as `cekIzin`. Other methods count faces in a base64 photo with ML Kit,
 * and download an APK on a separate thread, check its signature and hand it to the system
 * installer.
 */
package io.evroza.poton.sprinter

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plugin pelacakan lokasi latar. Pelacakan berjalan asli lewat [LayananPelacak];
 * token sesi disimpan di [SesiStore] dan bisa dibaca kembali lewat [status].
 */
@CapacitorPlugin(
    name = "Pelacak",
    permissions = [
        Permission(
            alias = "lokasi",
            strings = [
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ]
        ),
        Permission(
            alias = "background",
            strings = [Manifest.permission.ACCESS_BACKGROUND_LOCATION]
        ),
        Permission(
            alias = "notifikasi",
            strings = [Manifest.permission.POST_NOTIFICATIONS]
        ),
        Permission(
            alias = "kamera",
            strings = [Manifest.permission.CAMERA]
        )
    ]
)
/**
 * The permission aliases declared above are the keys passed to `getPermissionState` and
 * `requestPermissionForAlias`, so renaming one means changing both places.
 */
class PelacakPlugin : Plugin() {

    @PluginMethod
    fun mulai(call: PluginCall) {
        // All seven keys must be present and non-blank, because the `!!` reads below depend on
        // this check.
        val wajib = listOf(
            "sesiId", "outletId", "courierId",
            "supabaseUrl", "anonKey", "accessToken", "refreshToken"
        )
        for (k in wajib) {
            // Only the first failing key is reported: if both `outletId` and `anonKey` are
            // missing, the message names `outletId`.
            if (call.getString(k).isNullOrBlank()) {
                call.reject("parameter '$k' wajib diisi")
                return
            }
        }
        // Only the foreground location alias is required here, so tracking can start without the
        // background permission.
        if (getPermissionState("lokasi") != PermissionState.GRANTED) {
            call.reject("izin lokasi belum diberikan", "IZIN_LOKASI")
            return
        }

        // The session is stored before the service is started, so the service can read it. The
        // start time is the current wall-clock millis, and `maksDurasiJam` falls back to 14 when
        // omitted.
        SesiStore(context).simpanMulai(
            call.getString("sesiId")!!,
            call.getString("outletId")!!,
            call.getString("courierId")!!,
            System.currentTimeMillis(),
            call.getString("supabaseUrl")!!,
            call.getString("anonKey")!!,
            call.getString("accessToken")!!,
            call.getString("refreshToken")!!,
            call.getInt("maksDurasiJam") ?: 14
        )
        // Sesi baru: hitungan hangus dimulai ulang.
        PengunggahTitik.resetHangus()

        // On Android 8 and later, a service started this way must call `startForeground` soon
        // after starting, and `ContextCompat` uses plain `startService` on older versions.
        ContextCompat.startForegroundService(
            context,
            Intent(context, LayananPelacak::class.java).setAction(LayananPelacak.ACTION_MULAI)
        )
        // Resolves as soon as the intent is sent, not when the service is actually running.
        call.resolve()
    }

    @PluginMethod
    fun selesai(call: PluginCall) {
        // The stop request goes through `startService`, and the reason defaults to "manual" when
        // the caller gives none.
        context.startService(
            Intent(context, LayananPelacak::class.java)
                .setAction(LayananPelacak.ACTION_SELESAI)
                .putExtra(LayananPelacak.EXTRA_ALASAN, call.getString("alasan") ?: "manual")
        )
        call.resolve()
    }

    @PluginMethod
    fun status(call: PluginCall) {
        val store = SesiStore(context)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        call.resolve(JSObject().apply {
            // Reports active only if the stored flag and the service's in-process flag are both
            // true, so a stored session with no running service reads as inactive.
            put("aktif", store.aktif && LayananPelacak.berjalan)
            put("antre", AntreanTitik(context).jumlah())
            put("terakhirKirim", store.terakhirKirim)
            put("gpsAktif", lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            // Each token key is left out entirely when the store holds null.
            store.accessToken?.let { put("accessToken", it) }
            store.refreshToken?.let { put("refreshToken", it) }
        })
    }

    @PluginMethod
    fun cekIzin(call: PluginCall) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        call.resolve(JSObject().apply {
            // Capacitor's `PermissionState` strings are "granted", "denied" or "prompt", which is
            // why the fallbacks below use the literal "granted".
            put("lokasi", getPermissionState("lokasi").toString())
            put(
                "background",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    getPermissionState("background").toString()
                else "granted" // pra-Q, ikut izin foreground
            )
            // The notification runtime permission only exists from Android 13, so older versions
            // always report it as granted.
            put(
                "notifikasi",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    getPermissionState("notifikasi").toString()
                else "granted"
            )
            put("kamera", getPermissionState("kamera").toString())
            // Unlike the other entries, this is a boolean and not a permission string.
            put("abaikanBaterai", pm.isIgnoringBatteryOptimizations(context.packageName))
        })
    }

    @PluginMethod
    fun mintaIzinLokasi(call: PluginCall) {
        // The third argument names the callback method by string, so it must stay equal to
        // `izinSelesai`.
        requestPermissionForAlias("lokasi", call, "izinSelesai")
    }

    @PluginMethod
    fun mintaIzinBackground(call: PluginCall) {
        // Below Android 10 the call resolves with no data, while the request path resolves with
        // the full permission map.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.resolve()
            return
        }
        requestPermissionForAlias("background", call, "izinSelesai")
    }

    @PluginMethod
    fun mintaIzinNotifikasi(call: PluginCall) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve()
            return
        }
        requestPermissionForAlias("notifikasi", call, "izinSelesai")
    }

    @PluginMethod
    fun mintaIzinKamera(call: PluginCall) {
        requestPermissionForAlias("kamera", call, "izinSelesai")
    }

    /** Halaman info aplikasi. */
    @PluginMethod
    fun bukaSetelanApp(call: PluginCall) {
        // `FLAG_ACTIVITY_NEW_TASK` is needed because the activity is started from the plugin's
        // context rather than from an activity.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        call.resolve()
    }

    @PermissionCallback
    private fun izinSelesai(call: PluginCall) {
        // Reusing `cekIzin` means every permission request resolves with the complete, current
        // permission map.
        cekIzin(call)
    }

    /** Minta pengecualian optimasi baterai; bila sudah dikecualikan, buka halaman setelannya. */
    @PluginMethod
    fun bukaSetelanBaterai(call: PluginCall) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // If the app is not yet exempt, it shows the system request dialog; otherwise it opens the
        // general battery optimization list.
        val intent = if (!pm.isIgnoringBatteryOptimizations(context.packageName)) {
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}")
            )
        } else {
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        call.resolve()
    }

    // --- Deteksi wajah (ML Kit) -------------------------------------------

    /** Menghitung wajah pada foto (data URL base64). */
    @PluginMethod
    fun deteksiWajah(call: PluginCall) {
        val dataUri = call.getString("foto")
        if (dataUri.isNullOrBlank()) {
            call.reject("parameter 'foto' wajib")
            return
        }
        try {
            // `substringAfter` returns the whole string when "base64," is absent, so bare base64
            // without a data-URL prefix is also accepted.
            val b64 = dataUri.substringAfter("base64,")
            // Malformed base64 throws `IllegalArgumentException`, which the catch below turns into
            // a rejection.
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // `decodeByteArray` returns null when the bytes are not a supported image.
            if (bmp == null) {
                call.reject("foto tidak terbaca")
                return
            }
            // A rotation of 0 means the photo is processed as-is, without any orientation
            // correction.
            val gambar = InputImage.fromBitmap(bmp, 0)
            val opsi = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setMinFaceSize(0.15f)
                .build()
            // A new detector is created for each call and closed in both the success and failure
            // listeners.
            val detektor = FaceDetection.getClient(opsi)
            // Detection runs asynchronously and the call settles in a listener, so the surrounding
            // catch covers only synchronous setup errors.
            detektor.process(gambar)
                .addOnSuccessListener { wajah ->
                    call.resolve(JSObject().apply { put("jumlahWajah", wajah.size) })
                    detektor.close()
                }
                .addOnFailureListener { e ->
                    call.reject("deteksi gagal: ${e.message}")
                    detektor.close()
                }
        } catch (e: Exception) {
            call.reject("deteksi gagal: ${e.message}")
        }
    }

    // --- Pembaruan otomatis ------------------------------------------------

    /**
     * Bisa tidaknya aplikasi ini memasang APK — Android menuntut izin "Instal
     * dari sumber ini" per aplikasi.
     */
    @PluginMethod
    fun bisaPasangSendiri(call: PluginCall) {
        call.resolve(JSObject().apply {
            // This is always reported as true; only `diizinkan` varies.
            put("didukung", true)
            put("diizinkan", context.packageManager.canRequestPackageInstalls())
        })
    }

    /** Buka halaman izin pasang dari sumber tak dikenal untuk aplikasi ini. */
    @PluginMethod
    fun bukaSetelanPasang(call: PluginCall) {
        // The catch turns a device with no activity for this settings action into a rejection
        // instead of a crash.
        try {
            val i = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            )
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
            call.resolve()
        } catch (e: Exception) {
            call.reject("tak bisa membuka setelan: ${e.message}")
        }
    }

    /**
     * Unduh APK dari URL di thread terpisah, lalu serahkan ke penginstal sistem.
     */
    @PluginMethod
    fun pasangPembaruan(call: PluginCall) {
        val url = call.getString("url")
        if (url.isNullOrBlank()) {
            call.reject("parameter 'url' wajib")
            return
        }
        // Checked on the calling thread so that a missing install permission is rejected before
        // any download begins.
        if (!context.packageManager.canRequestPackageInstalls()) {
            call.reject("izin-pasang-belum-diberikan")
            return
        }
        // Network I/O cannot run on the main thread, so the download runs on a plain thread, which
        // also settles the call.
        Thread { unduhPembaruan(url, call) }.start()
    }

    private fun unduhPembaruan(urlStr: String, call: PluginCall) {
        // Keeps a reference to the partial file so the catch block can delete it.
        var sementara: File? = null
        try {
            val dir = File(context.cacheDir, "pembaruan").apply { mkdirs() }
            // Bersihkan sisa unduhan lama.
            dir.listFiles()?.forEach { it.delete() }
            val berkas = File(dir, "unduh.part")
            sementara = berkas
            val koneksi = URL(urlStr).openConnection() as HttpURLConnection
            // The timeouts are in milliseconds: 20 s to connect and 60 s between reads.
            koneksi.connectTimeout = 20_000
            koneksi.readTimeout = 60_000
            koneksi.instanceFollowRedirects = true
            // Reading `responseCode` sends the request, and only a 200 response continues.
            // `HttpURLConnection` does not follow redirects that switch between http and https.
            if (koneksi.responseCode != HttpURLConnection.HTTP_OK) {
                call.reject("unduhan gagal (HTTP ${koneksi.responseCode})")
                koneksi.disconnect()
                return
            }
            // `contentLength` is -1 when the server sends no length, and the size check below
            // skips that case.
            val panjang = koneksi.contentLength.toLong()
            koneksi.inputStream.use { masuk ->
                berkas.outputStream().use { keluar -> masuk.copyTo(keluar) }
            }
            // Ukuran harus cocok dengan Content-Length bila server menyebutkannya.
            if (panjang > 0 && berkas.length() != panjang) {
                call.reject("unduhan terputus (${berkas.length()} dari $panjang byte)")
                return
            }
            // The size floor is 1,000,000 bytes, so, for example, an 800 KB HTML error page is
            // rejected here.
            if (berkas.length() < 1_000_000L) {
                call.reject("berkas terlalu kecil untuk sebuah APK — kemungkinan bukan APK")
                return
            }
            val apk = File(dir, "poton-sprinter.apk")
            // The old target is removed first because `renameTo` can fail when the destination
            // already exists.
            apk.delete()
            if (!berkas.renameTo(apk)) {
                call.reject("gagal merapikan berkas unduhan")
                return
            }
            // Hanya APK paket ini dengan tanda tangan yang sama yang diserahkan ke penginstal.
            @Suppress("DEPRECATION")
            val tanda = PackageManager.GET_SIGNATURES
            val arsip = context.packageManager.getPackageArchiveInfo(apk.path, tanda)
            val terpasang = context.packageManager.getPackageInfo(context.packageName, tanda)
            // A null archive info, a different package name, or a different signer set all lead to
            // rejection. `contentEquals` compares the signature arrays element by element and in
            // order.
            if (arsip?.packageName != context.packageName || !arsip.signatures.contentEquals(terpasang.signatures)) {
                call.reject("berkas bukan pembaruan aplikasi ini")
                return
            }
            // The authority is the package name plus ".fileprovider", and it must match a
            // FileProvider declared for this app that covers the cache folder.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apk
            )
            val i = Intent(Intent.ACTION_VIEW).apply {
                // The package-archive MIME type routes the intent to the system installer, and the
                // read grant lets the installer open the content URI.
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            context.startActivity(i)
            // Resolves once the installer is launched, not when installation finishes, and returns
            // the APK size in bytes.
            call.resolve(JSObject().apply { put("byte", apk.length()) })
        } catch (e: Exception) {
            // The delete is wrapped in its own try so that a failure there cannot stop the
            // rejection from being sent.
            try {
                sementara?.delete()
            } catch (_: Exception) {
            }
            call.reject("pembaruan gagal: ${e.message}")
        }
    }
}
