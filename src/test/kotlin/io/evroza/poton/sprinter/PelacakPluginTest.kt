package io.evroza.poton.sprinter

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PelacakPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val aplikasi = Aplikasi()

    private fun galat(metode: String, opsi: JSONObject = JSONObject()) = aplikasi.panggil(metode, opsi).getJSONObject("error")

    @Test
    fun mulaiChecksOptionsAndPermissionThenStartsService() {
        val wajib = listOf("sesiId", "outletId", "courierId", "supabaseUrl", "anonKey", "accessToken", "refreshToken")
        val opsi = JSONObject()
        for (k in wajib) {
            assertEquals("parameter '$k' wajib diisi", galat("mulai", opsi).getString("message"))
            opsi.put(k, "$k-1")
        }
        assertEquals("IZIN_LOKASI", galat("mulai", opsi).getString("code"))

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        PengunggahTitik::class.java.getDeclaredField("sesiHangus").apply { isAccessible = true }.setBoolean(null, true)
        assertTrue(aplikasi.panggil("mulai", opsi).getBoolean("success"))
        val store = SesiStore(app)
        assertTrue(store.aktif)
        assertEquals("sesiId-1", store.sesiId)
        assertEquals(14, store.maksDurasiJam)
        assertFalse(PengunggahTitik.sesiHangus)
        val intent = shadowOf(app).nextStartedService
        assertEquals(LayananPelacak::class.java.name, intent.component!!.className)
        assertEquals(LayananPelacak.ACTION_MULAI, intent.action)
    }
}
