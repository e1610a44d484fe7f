/*
 * Stores a tracking session's state and credentials in a private SharedPreferences file, reading
 * each property fresh from it on every access. simpanMulai writes a whole session and sets aktif
 * to true. gantiSesi and simpanToken later replace only the session id and start time, or only the
 * token pair. tandaiSelesai ends the session while keeping outlet, courier, URL, key,
 * terakhirKirim and maksDurasiJam. Every write uses apply(), which queues the write to disk
 * without waiting for it.
 */
package io.evroza.poton.sprinter

import android.content.Context
import android.content.SharedPreferences

/**
 * Dompet kredensial & status sesi, disimpan di SharedPreferences.
 *
 * Isinya: apakah pelacakan aktif, untuk outlet/kurir mana, kredensial Supabase,
 * token sesi, dan timestamp kirim terakhir.
 */
class SesiStore(ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences("poton_pelacak", Context.MODE_PRIVATE)

    var aktif: Boolean
        get() = sp.getBoolean("aktif", false)
        set(v) = sp.edit().putBoolean("aktif", v).apply()

    val sesiId: String? get() = sp.getString("sesi_id", null)
    val outletId: String? get() = sp.getString("outlet_id", null)
    val courierId: String? get() = sp.getString("courier_id", null)
    val mulaiPada: Long get() = sp.getLong("mulai_pada", -1L)
    /**
     * mulaiPada reads -1 when the key is missing. This maps any negative value to null, for
     * example after tandaiSelesai removes "mulai_pada".
     */
    fun mulaiPadaAtauNull(): Long? = mulaiPada.takeIf { it >= 0 }
    val supabaseUrl: String? get() = sp.getString("supabase_url", null)
    val anonKey: String? get() = sp.getString("anon_key", null)
    val accessToken: String? get() = sp.getString("access_token", null)
    val refreshToken: String? get() = sp.getString("refresh_token", null)

    /**
     * Reads -1 until first set, and tandaiSelesai does not clear it.
     */
    var terakhirKirim: Long
        get() = sp.getLong("terakhir_kirim", -1L)
        set(v) = sp.edit().putLong("terakhir_kirim", v).apply()

    /** Batas durasi sesi (jam); bawaan 14. */
    var maksDurasiJam: Int
        get() = sp.getInt("maks_durasi_jam", 14)
        set(v) = sp.edit().putInt("maks_durasi_jam", v).apply()

    fun simpanMulai(sesiId: String, outletId: String, courierId: String, mulaiPada: Long,
                    supabaseUrl: String, anonKey: String, accessToken: String, refreshToken: String,
                    maksDurasiJam: Int) {
        // One editor applies all nine values together, so readers never see half of a new session.
        sp.edit()
            .putBoolean("aktif", true)
            .putString("sesi_id", sesiId)
            .putString("outlet_id", outletId)
            .putString("courier_id", courierId)
            .putLong("mulai_pada", mulaiPada)
            .putString("supabase_url", supabaseUrl)
            .putString("anon_key", anonKey)
            .putString("access_token", accessToken)
            .putString("refresh_token", refreshToken)
            .putInt("maks_durasi_jam", maksDurasiJam)
            .apply()
    }

    /**
     * Aktif, the tokens, outlet and courier stay as they were.
     */
    fun gantiSesi(sesiIdBaru: String, mulaiPada: Long) {
        sp.edit().putString("sesi_id", sesiIdBaru).putLong("mulai_pada", mulaiPada).apply()
    }

    fun simpanToken(access: String, refresh: String) {
        sp.edit().putString("access_token", access).putString("refresh_token", refresh).apply()
    }

    /**
     * After this, sesiId, accessToken, refreshToken and mulaiPadaAtauNull() return null.
     */
    fun tandaiSelesai() {
        sp.edit().putBoolean("aktif", false)
            .remove("sesi_id").remove("mulai_pada").remove("access_token").remove("refresh_token")
            .apply()
    }
}
