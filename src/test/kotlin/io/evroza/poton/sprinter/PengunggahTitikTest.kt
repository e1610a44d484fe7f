/*
 * Calls PengunggahTitik directly against the Supabase test server. A stale access token is
 * refreshed once and the upload repeated. A refused refresh marks the session expired, after which
 * uploads and bukaSesi fail without reaching the server. The account check maps courier rows to
 * true or false, and to null when the server is unreachable. The expired flag is static and reset
 * before each test.
 */
package io.evroza.poton.sprinter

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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PengunggahTitikTest {
    private val server = SupabaseUji()
    private val store = SesiStore(RuntimeEnvironment.getApplication())

    @Before
    fun mulai() = PengunggahTitik.resetHangus()

    @After
    fun selesai() = server.close()

    @Test
    fun unauthorizedRefreshesOnceThenRepeats() {
        server.simpanSesi(store)
        val refreshLama = store.refreshToken!!
        // Only the access token is stale; the refresh token is still valid.
        store.simpanToken("basi", refreshLama)
        assertTrue(PengunggahTitik.unggahBatch(store, listOf(titik(-6.1))))
        assertEquals(1, server.baris("lokasi_sprinter").length())
        // The upload succeeds after one refresh, and the store holds the new pair in place of both
        // old tokens.
        assertNotEquals("basi", store.accessToken)
        assertNotEquals(refreshLama, store.refreshToken)
    }

    @Test
    fun refusedRefreshExpiresSessionAndFailsFast() {
        server.simpanSesi(store)
        store.simpanToken("basi", "sudah-dipakai")
        assertFalse(PengunggahTitik.unggahBatch(store, listOf(titik(-6.1))))
        assertTrue(PengunggahTitik.sesiHangus)
        server.simpanSesi(store) // valid tokens again: a request that was sent would now pass
        assertFalse(PengunggahTitik.unggahBatch(store, listOf(titik(-6.1))))
        // While expired, bukaSesi also returns null.
        assertNull(PengunggahTitik.bukaSesi(store))
        assertEquals(0, server.baris("lokasi_sprinter").length())
    }

    @Test
    fun accountCheckAnswersActiveInactiveOrUnknown() {
        server.tambah("couriers", JSONObject().put("id", "c1").put("aktif", true))
        server.tambah("couriers", JSONObject().put("id", "c2").put("aktif", false))
        server.tambah("couriers", JSONObject().put("id", "c3").put("aktif", JSONObject.NULL))
        fun cek(courierId: String): Boolean? {
            server.simpanSesi(store, courierId)
            return PengunggahTitik.akunMasihAktif(store)
        }
        assertEquals(true, cek("c1"))
        assertEquals(false, cek("c2"))
        // A null aktif counts as active, and a courier with no row counts as inactive.
        assertEquals(true, cek("c3"))
        assertEquals(false, cek("tanpa-baris"))
        server.close()
        // When the server cannot be reached, the answer is null, meaning unknown.
        assertNull(PengunggahTitik.akunMasihAktif(store))
    }
}
