/*
 * Calls deteksiWajah through the bridge as the web app does, with JPEG data URLs built from test
 * resources. It checks the face count for a photo with a face and one without, and the error
 * messages when the photo is missing or unreadable.
 */
package io.evroza.poton.sprinter

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DeteksiWajahTest {
    /**
     * Turns a test resource into the data-URL form the plug-in reads.
     */
    private fun foto(berkas: String) = "data:image/jpeg;base64," +
        Base64.getEncoder().encodeToString(javaClass.getResourceAsStream("/$berkas")!!.readBytes())

    @Test
    fun countsFacesAndRejectsBadPhotos() {
        val app = Aplikasi()
        fun deteksi(opsi: JSONObject) = app.panggil("deteksiWajah", opsi)

        assertEquals(1, deteksi(JSONObject().put("foto", foto("wajah.jpg"))).getJSONObject("data").getInt("jumlahWajah"))
        assertEquals(0, deteksi(JSONObject().put("foto", foto("tanpa-wajah.jpg"))).getJSONObject("data").getInt("jumlahWajah"))
        assertEquals("parameter 'foto' wajib", deteksi(JSONObject()).getJSONObject("error").getString("message"))
        // A data URL whose contents are not a readable image must be rejected, not counted as zero
        // faces.
        assertEquals(
            "foto tidak terbaca",
            deteksi(JSONObject().put("foto", "data:image/jpeg;base64,bm90IGEgcGhvdG8=")).getJSONObject("error").getString("message")
        )
    }
}
