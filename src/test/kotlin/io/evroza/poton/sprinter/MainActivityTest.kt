/*
 * Sends a status call through the real bridge. The Pelacak plug-in must answer with success and an
 * idle state: not active, no queued points, and -1 for no upload yet.
 */
package io.evroza.poton.sprinter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun jsCallReachesPelacak() {
        val balasan = Aplikasi().panggil("status")
        assertTrue(balasan.toString(), balasan.getBoolean("success"))
        val data = balasan.getJSONObject("data")
        assertEquals(false, data.getBoolean("aktif"))
        assertEquals(0, data.getInt("antre"))
        assertEquals(-1L, data.getLong("terakhirKirim"))
    }
}
