package io.evroza.poton.sprinter

import org.json.JSONArray
import org.json.JSONObject
import sun.misc.Unsafe
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.URL

/** The Supabase stand-in (stubs/supabase/server.js), started on a free loopback port. */
class SupabaseUji : Closeable {
    private val proses = ProcessBuilder("node", "stubs/supabase/server.js", "0", ANON).start()
    val url = "http://127.0.0.1:" + proses.inputStream.bufferedReader().readLine().substringAfter("listening on ")
    private val admin = masuk().getString("access_token")

    /** A first token pair, as the web app's sign-in gets it. */
    fun masuk() = JSONObject(minta("POST", "/auth/v1/token?grant_type=password", "{}", null))

    fun baris(tabel: String, query: String = "") = JSONArray(minta("GET", "/rest/v1/$tabel?$query", null, admin))

    fun tambah(tabel: String, baris: JSONObject) {
        minta("POST", "/rest/v1/$tabel", baris.toString(), admin)
    }

    /** Stores a session pointing at this server, as `mulai` does. */
    fun simpanSesi(store: SesiStore, courierId: String = "c1", mulaiPada: Long = System.currentTimeMillis()) {
        val pasangan = masuk()
        val sesi = JSONArray(minta("POST", "/rest/v1/sesi_kerja", """{"outlet_id":"o1","courier_id":"$courierId"}""", admin))
        store.simpanMulai(
            sesi.getJSONObject(0).getString("id"), "o1", courierId, mulaiPada, "$url/", ANON,
            pasangan.getString("access_token"), pasangan.getString("refresh_token"), 14
        )
    }

    private fun minta(method: String, jalur: String, isi: String?, token: String?): String {
        val conn = URL(url + jalur).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("apikey", ANON)
        conn.setRequestProperty("Prefer", "return=representation")
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (isi != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(isi.toByteArray()) }
        }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    override fun close() {
        proses.destroy()
        proses.waitFor()
    }

    companion object {
        const val ANON = "anon-uji"

        init {
            // Android's HttpURLConnection sends PATCH (tutupSesi); the JVM's refuses the method unless
            // it is in its list, so the host is made to do as the device does.
            val daftar = HttpURLConnection::class.java.getDeclaredField("methods")
            val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            val metode = unsafe.getObject(unsafe.staticFieldBase(daftar), unsafe.staticFieldOffset(daftar)) as Array<String>
            @Suppress("DEPRECATION")
            if ("PATCH" !in metode) unsafe.putObject(unsafe.staticFieldBase(daftar), unsafe.staticFieldOffset(daftar), metode + "PATCH")
        }
    }
}
