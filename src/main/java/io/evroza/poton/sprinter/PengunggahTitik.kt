package io.evroza.poton.sprinter

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.Volatile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kirim satu batch titik ke Supabase via REST PostgREST memakai java.net.
 */
object PengunggahTitik {

    private const val TIMEOUT_MS = 15_000

    // ===== GUARD: sesi hangus terminal → STOP auto-refresh =====
    /** Di-set true saat refresh token mematikan sesi. Selama true,
     *  request() tidak lagi mencoba refresh dan langsung mengembalikan 401. */
    @Volatile
    var sesiHangus = false
        private set

    private fun isoUtc(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))

    /**
     * Kirim batch ke tabel `lokasi_sprinter`. Mengembalikan true bila status
     * 2xx (atau batch kosong).
     */
    fun unggahBatch(store: SesiStore, batch: List<TitikAntre>): Boolean {
        if (batch.isEmpty()) return true
        val arr = JSONArray()
        for (t in batch) {
            arr.put(JSONObject().apply {
                put("outlet_id", t.outletId)
                put("courier_id", t.courierId)
                put("lat", t.lat)
                put("lng", t.lng)
                put("akurasi_m", t.akurasiM ?: JSONObject.NULL)
                put("kecepatan_ms", t.kecepatanMs ?: JSONObject.NULL)
                put("arah", t.arah ?: JSONObject.NULL)
                put("baterai", t.baterai ?: JSONObject.NULL)
                put("sumber", t.sumber)
                put("bergerak", t.bergerak)
                put("direkam_pada", t.direkamPada)
            })
        }
        val code = request(store, "POST", "/rest/v1/lokasi_sprinter", arr.toString())
        return code in 200..299
    }

    /**
     * Catat satu kejadian pelacakan ke tabel `kejadian_pelacakan`.
     * [terjadiPada] = epoch ms. Best-effort: true bila 2xx.
     */
    fun kirimKejadian(store: SesiStore, jenis: String, detail: String?, terjadiPada: Long): Boolean {
        val outletId = store.outletId ?: return false
        val courierId = store.courierId ?: return false
        val payload = JSONObject().apply {
            put("outlet_id", outletId)
            put("courier_id", courierId)
            put("jenis", jenis)
            put("detail", detail ?: JSONObject.NULL)
            put("terjadi_pada", isoUtc(terjadiPada))
        }
        val code = request(store, "POST", "/rest/v1/kejadian_pelacakan", payload.toString())
        return code in 200..299
    }

    /**
     * Tutup baris sesi_kerja (set selesai + alasan stop). Best-effort: true bila 2xx.
     */
    fun tutupSesi(store: SesiStore, alasan: String): Boolean {
        val sesiId = store.sesiId ?: return false
        val payload = JSONObject().apply {
            put("selesai", isoUtc(System.currentTimeMillis()))
            put("alasan_stop", alasan)
        }
        val code = request(
            store, "PATCH",
            "/rest/v1/sesi_kerja?id=eq.$sesiId",
            payload.toString(),
        )
        return code in 200..299
    }

    /**
     * Buka baris sesi_kerja. Mengembalikan id sesi bila sukses,
     * kalau gagal (offline/auth/jawaban tak terbaca) → null.
     */
    fun bukaSesi(store: SesiStore): String? {
        val outletId = store.outletId ?: return null
        val courierId = store.courierId ?: return null
        val payload = JSONObject().apply {
            put("outlet_id", outletId)
            put("courier_id", courierId)
        }
        val (code, body) = requestAmbil(store, "POST", "/rest/v1/sesi_kerja", payload.toString())
        if (code !in 200..299 || body == null) return null
        return try {
            JSONArray(body).optJSONObject(0)?.optString("id")?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Cek apakah akun kurir masih aktif memakai token sesi yang sudah tersimpan.
     * True = aktif (atau kolom aktif kosong), false = dinonaktifkan/tidak ditemukan,
     * null = tak bisa dicek (offline/auth/jawaban tak terbaca).
     */
    fun akunMasihAktif(store: SesiStore): Boolean? {
        val courierId = store.courierId ?: return null
        val (code, body) = requestAmbil(store, "GET",
            "/rest/v1/couriers?id=eq.$courierId&select=aktif", null)
        if (code !in 200..299 || body == null) return null
        return try {
            val arr = JSONArray(body)
            if (arr.length() == 0) false
            else arr.getJSONObject(0).let { if (it.isNull("aktif")) true else it.getBoolean("aktif") }
        } catch (_: Exception) { null }
    }

    /**
     * Request dengan auto-refresh saat 401: coba refresh token sekali lalu ulangi
     * request persis sekali memakai accessToken terbaru dari store.
     */
    private fun request(store: SesiStore, method: String, alamat: String, isi: String): Int {
        if (sesiHangus) return 401 // fail-fast: sesi sudah mati terminal
        var code = kirim(store, method, alamat, isi)
        if (code == 401) {
            if (!refresh(store)) return 401
            code = kirim(store, method, alamat, isi)
        }
        return code
    }

    /** Variant request yang mengembalikan badan respons (untuk Prefer: return=representation). */
    private fun requestAmbil(store: SesiStore, method: String, alamat: String, isi: String?): Pair<Int, String?> {
        if (sesiHangus) return Pair(401, null) // fail-fast: sesi sudah mati terminal
        var hasil = kirimAmbil(store, method, alamat, isi)
        if (hasil.first == 401) {
            if (!refresh(store)) return hasil
            hasil = kirimAmbil(store, method, alamat, isi)
        }
        return hasil
    }

    private fun kirimAmbil(store: SesiStore, method: String, alamat: String, isi: String?): Pair<Int, String?> {
        val base = store.supabaseUrl ?: return Pair(-1, null)
        val key = store.anonKey ?: return Pair(-1, null)
        val token = store.accessToken ?: return Pair(-1, null)
        return try {
            val conn = (URL(base.trimEnd('/') + alamat).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("apikey", key)
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (method != "GET") setRequestProperty("Prefer", "return=representation")
                if (isi != null) {
                    doOutput = true
                    outputStream.use { it.write(isi.toByteArray()) }
                }
            }
            val code = conn.responseCode
            // Gagal membaca badan tetap mengembalikan kode HTTP, badan jadi null.
            val body = if (code in 200..299) {
                try {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } catch (_: Exception) {
                    null
                }
            } else null
            conn.disconnect()
            Pair(code, body)
        } catch (_: IOException) {
            Pair(-1, null)
        }
    }

    /** Kirim satu request; return kode HTTP, atau -1 bila jaringan putus/timeout. */
    private fun kirim(store: SesiStore, method: String, alamat: String, isi: String): Int {
        val base = store.supabaseUrl ?: return -1
        val key = store.anonKey ?: return -1
        val token = store.accessToken ?: return -1
        return try {
            val conn = (URL(base.trimEnd('/') + alamat).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("apikey", key)
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Prefer", "return=minimal")
                outputStream.use { it.write(isi.toByteArray()) }
            }
            val code = conn.responseCode
            conn.disconnect()
            code
        } catch (_: IOException) {
            -1
        }
    }

    /** Hapus tanda sesi hangus supaya request dan refresh boleh dicoba lagi. */
    fun resetHangus() {
        sesiHangus = false
    }

    /** Pakai refresh_token untuk dapat access_token baru, simpan ke store. true bila sukses. */
    private fun refresh(store: SesiStore): Boolean {
        val base = store.supabaseUrl ?: return false
        val key = store.anonKey ?: return false
        val refresh = store.refreshToken ?: return false
        return try {
            val conn = (URL(base.trimEnd('/') + "/auth/v1/token?grant_type=refresh_token")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("apikey", key)
                setRequestProperty("Content-Type", "application/json")
                val b = JSONObject().put("refresh_token", refresh).toString()
                outputStream.use { it.write(b.toByteArray()) }
            }
            val code = conn.responseCode
            if (code in 200..299) {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val j = JSONObject(body)
                store.simpanToken(j.getString("access_token"), j.getString("refresh_token"))
                true
            } else {
                val errBody = try {
                    conn.errorStream?.bufferedReader()?.use { it.readText() }
                } catch (_: Exception) {
                    null
                }
                if (AturanRekam.sesiHangus(code, errBody)) sesiHangus = true
                conn.disconnect()
                false
            }
        } catch (_: Exception) {
            false
        }
    }
}
