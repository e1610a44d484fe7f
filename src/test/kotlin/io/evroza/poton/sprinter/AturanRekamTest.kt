/*
 * Checks AturanRekam's recording rules against times offset from one fixed instant t: when a
 * courier reads as still or moving, when queued points must be flushed, how long to back off after
 * failed uploads, when a long session is rotated, and which auth replies mean the session has
 * expired. It also checks that the point queue drops its oldest entries beyond a cap.
 */
package io.evroza.poton.sprinter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AturanRekamTest {
    /**
     * A fixed instant keeps every offset exact and independent of the wall clock.
     */
    private val t = 1_800_000_000_000L

    /** A fix every 30 s at one spot, spanning [spanMs] up to [t]. */
    private fun diam(spanMs: Long) = (0..spanMs / 30_000).map { Sampel(-6.2, 106.8, t - spanMs + it * 30_000) }

    @Test
    fun stillnessNeedsTheWholeWindowWithinRadius() {
        // 12 minutes at 30 s steps gives 12 * 60_000 / 30_000 + 1 = 25 samples at one spot.
        val duaBelasMenit = diam(12 * 60_000)
        assertFalse(AturanRekam.sedangBergerak(duaBelasMenit, t + 1_000))
        // When not moving, the recording interval is 300_000 ms, that is 5 minutes.
        assertEquals(300_000L, AturanRekam.intervalMs(false))
        // The samples must cover the whole window. A span one step short of DIAM_WINDOW_MS still
        // reads as moving, and a span of exactly DIAM_WINDOW_MS reads as still.
        assertTrue(AturanRekam.sedangBergerak(diam(AturanRekam.DIAM_WINDOW_MS - 30_000), t))
        assertFalse(AturanRekam.sedangBergerak(diam(AturanRekam.DIAM_WINDOW_MS), t))
        // Replacing only the newest fix is enough to read as moving, so every sample must lie
        // within the radius.
        val menjauh = duaBelasMenit.dropLast(1) + Sampel(-6.2006, 106.8, t) // 67 m from the rest
        assertTrue(AturanRekam.sedangBergerak(menjauh, t + 1_000))
    }

    @Test
    fun flushOnFullBatchOrOldestWait() {
        // A batch of 10 flushes at once. With fewer points, the oldest may wait 29_999 ms when
        // moving (flushes at 30_000) and 119_999 ms when still (flushes at 120_000).
        assertTrue(AturanRekam.waktunyaFlush(t, 10, t, true))
        assertFalse(AturanRekam.waktunyaFlush(t, 9, t + 29_999, true))
        assertTrue(AturanRekam.waktunyaFlush(t, 1, t + 30_000, true))
        assertFalse(AturanRekam.waktunyaFlush(t, 1, t + 119_999, false))
        assertTrue(AturanRekam.waktunyaFlush(t, 1, t + 120_000, false))
        // With no oldest point and an empty queue, no wait is ever long enough to flush.
        assertFalse(AturanRekam.waktunyaFlush(null, 0, t + 999_999, true))
    }

    @Test
    fun backoffGrowsAndClamps() {
        // A negative failure count gives no delay, 2 failures give 60 s, and 9 are clamped to 900
        // s.
        assertEquals(0L, AturanRekam.jedaGagal(-3))
        assertEquals(60_000L, AturanRekam.jedaGagal(2))
        assertEquals(900_000L, AturanRekam.jedaGagal(9))
        assertFalse(AturanRekam.bolehCobaLagi(2, t, t + 59_999))
        assertTrue(AturanRekam.bolehCobaLagi(2, t, t + 60_000))
        // If the clock now reads earlier than the last failure, a retry is allowed rather than
        // waiting.
        assertTrue(AturanRekam.bolehCobaLagi(2, t, t - 1)) // clock set back
        assertTrue(AturanRekam.bolehCobaLagi(5, null, t))
    }

    @Test
    fun rotationAfterMaxHoursUnlessBackingOff() {
        val duaBelasJam = 12 * 3_600_000L
        // With no start time, a session never rotates. Exactly 12 h is not yet due, and one
        // millisecond more is.
        assertFalse(AturanRekam.perluRotasiSesi(null, 12, t))
        assertFalse(AturanRekam.perluRotasiSesi(t - duaBelasJam, 12, t))
        assertTrue(AturanRekam.perluRotasiSesi(t - duaBelasJam - 1, 12, t))
        // A failure 29_999 ms earlier, with count 1, is still inside its backoff and holds the
        // rotation off.
        assertFalse(AturanRekam.perluRotasiSesi(t - duaBelasJam - 1, 12, t, 1, t - 29_999))
    }

    @Test
    fun expiredOnlyForAuthCodesWithGrantErrors() {
        // Only 400 or 401 replies carrying refresh-grant error text count as expired. The same
        // text on a 500, or a 400 with no body, does not.
        assertTrue(AturanRekam.sesiHangus(400, """{"error":"invalid_grant","error_description":"Invalid Refresh Token: Already Used"}"""))
        assertTrue(AturanRekam.sesiHangus(401, "Refresh Token Not Found"))
        assertFalse(AturanRekam.sesiHangus(500, "invalid_grant"))
        assertFalse(AturanRekam.sesiHangus(400, null))
    }

    @Test
    fun queueDropsOldestBeyondCap() {
        val antrean = AntreanTitik(RuntimeEnvironment.getApplication())
        // Five points go into a queue capped at 3, so only the last three (3.0, 4.0, 5.0) remain,
        // oldest first.
        for (i in 1..5) antrean.enqueue(titik(i.toDouble()), maks = 3)
        assertEquals(listOf(3.0, 4.0, 5.0), antrean.ambilBatch(10).map { it.lat })
    }
}
