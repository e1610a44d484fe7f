package io.evroza.poton.sprinter

/**
 * Logika murni (tanpa Context/GPS): penyaringan titik, deteksi diam, flush offline,
 * gating merekam.
 */
object AturanRekam {
    // Stasioner
    const val DIAM_RADIUS_M = 50.0
    const val DIAM_WINDOW_MS = 600_000L
    const val RIWAYAT_WINDOW_MS = 900_000L

    // Sampling (ms)
    const val INTERVAL_BERGERAK_MS = 30_000L
    const val INTERVAL_DIAM_MS = 300_000L

    // Flush offline (ms / jumlah)
    const val FLUSH_BERGERAK_MS = 30_000L
    const val FLUSH_DIAM_MS = 120_000L
    const val BATCH_SIZE = 10

    // Antrean
    const val MAX_ANTRE = 5000

    // Akal-akalan
    const val MAX_AKURASI_M = 100.0
    /**
     * 150 km/h is about 41.7 m/s, so a jump of more than about 1,250 m in 30 s is rejected.
     */
    const val MAX_KECEPATAN_KMH = 150.0

    // Backoff jeda gagal beruntun (ms), indeks = gagal ke-N (clamp).
    val JEDA_GAGAL_MS = longArrayOf(0, 30_000, 60_000, 120_000, 300_000, 900_000)

    private const val R = 6371000.0

    private fun rad(d: Double) = d * Math.PI / 180.0

    /** Jarak garis-lurus dua lat/lng dalam meter (formula haversine). */
    fun haversineMeters(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val dLat = rad(bLat - aLat)
        val dLng = rad(bLng - aLng)
        val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(rad(aLat)) * Math.cos(rad(bLat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
        // Clamping to 1.0 keeps asin from returning NaN when rounding pushes sqrt(h) slightly
        // above 1.
        return R * 2 * Math.asin(Math.min(1.0, Math.sqrt(h)))
    }

    /** Kecepatan tersirat lompatan dua titik (km/jam). */
    fun impliedSpeedKmh(
        aLat: Double, aLng: Double, aT: Long,
        bLat: Double, bLng: Double, bT: Long,
    ): Double {
        val dtMs = bT - aT
        // Equal or reversed timestamps give 0, so the point passes the speed check.
        if (dtMs <= 0) return 0.0
        // m/s times 3.6 is km/h: 500 m in 10 s is 50 m/s, or 180 km/h.
        return (haversineMeters(aLat, aLng, bLat, bLng) / (dtMs / 1000.0)) * 3.6
    }

    /** Akurasi fix layak dikirim sebagai jejak. null = tak diketahui → lolos. */
    fun akurasiOk(akurasiM: Double?, maxM: Double = MAX_AKURASI_M): Boolean =
        akurasiM == null || akurasiM <= maxM

    /**
     * Kecepatan lompatan masuk akal (filter lompatan liar/mock). Kalau titik sebelumnya
     * belum diketahui (null) → lolos (tak ada basis buat menolak).
     */
    fun kecepatanMasukAkal(prev: TitikMentah?, cur: TitikMentah, maxKmh: Double = MAX_KECEPATAN_KMH): Boolean {
        if (prev == null) return true
        return impliedSpeedKmh(prev.lat, prev.lng, prev.timestamp, cur.lat, cur.lng, cur.timestamp) <= maxKmh
    }

    /**
     * Deteksi stasioner: true kalau masih bergerak. DIAM cuma kalau riwayat
     * mencakup rentang minimal [windowMs] dan semua titik dalam [windowMs] terakhir
     * berada dalam [radius] dari titik terkini.
     */
    fun sedangBergerak(
        history: List<Sampel>,
        now: Long,
        radius: Double = DIAM_RADIUS_M,
        windowMs: Long = DIAM_WINDOW_MS,
    ): Boolean {
        if (history.isEmpty()) return true
        // History must be sorted by timestamp, because last is taken as the newest point and
        // first as the oldest.
        val latest = history.last()
        val window = history.filter { now - it.timestamp <= windowMs }
        if (window.isEmpty()) return true
        // Belum cukup bukti (span < windowMs): BERGERAK.
        if (latest.timestamp - history.first().timestamp < windowMs) return true
        // Bergerak bila ada titik dalam jendela yang lebih jauh dari radius ke titik terkini.
        return window.any { haversineMeters(it.lat, it.lng, latest.lat, latest.lng) > radius }
    }

    fun intervalMs(bergerak: Boolean) = if (bergerak) INTERVAL_BERGERAK_MS else INTERVAL_DIAM_MS

    /** Waktunya flush batch? */
    fun waktunyaFlush(
        oldestQueuedAt: Long?,
        pendingCount: Int,
        now: Long,
        bergerak: Boolean,
    ): Boolean {
        if (pendingCount >= BATCH_SIZE) return true
        if (pendingCount > 0 && oldestQueuedAt != null) {
            val batas = if (bergerak) FLUSH_BERGERAK_MS else FLUSH_DIAM_MS
            // When moving, flush once the oldest point has waited 30 s; when stationary, after 120
            // s.
            if (now - oldestQueuedAt >= batas) return true
        }
        return false
    }

    /**
     * Gate ON/OFF merekam: aktif, ada sesi, sesi sudah mulai (mulaiPada ≤ now)
     * dan belum selesai.
     */
    fun bolehMerekam(
        aktif: Boolean,
        sesiId: String?,
        mulaiPada: Long?,
        selesaiPada: Long?,
        now: Long,
    ): Boolean {
        if (!aktif || sesiId == null) return false
        if (mulaiPada == null || selesaiPada != null) return false
        if (mulaiPada > now) return false
        return true
    }

    /** Jeda (ms) sebelum coba flush lagi setelah [gagalBeruntun] gagal beruntun. */
    fun jedaGagal(gagalBeruntun: Int): Long {
        // Negative counts act as zero, and counts past the last index use 900,000 ms. Example: 2
        // failures wait 60 s, and 9 failures wait 15 min.
        val i = if (gagalBeruntun < 0) 0 else gagalBeruntun
        return JEDA_GAGAL_MS[Math.min(i, JEDA_GAGAL_MS.size - 1)]
    }

    /** Boleh flush sekarang (lewat jeda backoff)? */
    fun bolehCobaLagi(gagalBeruntun: Int, terakhirGagalPada: Long?, now: Long): Boolean {
        if (terakhirGagalPada == null || terakhirGagalPada <= 0L) return true
        val jeda = jedaGagal(gagalBeruntun)
        if (jeda <= 0L) return true
        val lewat = now - terakhirGagalPada
        // A negative elapsed time (clock set back) allows a retry instead of blocking, and elapsed
        // equal to jeda also allows it.
        return !(lewat >= 0L && lewat < jeda)
    }

    fun sesiHangus(kodeHttp: Int, badan: String?): Boolean {
        // Only these codes plus matching error text count as expired; underscore or space both
        // match.
        if (kodeHttp != 400 && kodeHttp != 401 && kodeHttp != 403) return false
        val t = (badan ?: "").lowercase()
        return Regex("invalid[_ ]grant|refresh[_ ]token[_ ]not[_ ]found|already[_ ]used|revoked")
            .containsMatchIn(t)
    }

    fun perluRotasiSesi(
        mulaiPada: Long?,
        maksDurasiJam: Int,
        now: Long,
        gagalBeruntun: Int = 0,
        terakhirGagalPada: Long? = null,
    ): Boolean {
        if (mulaiPada == null) return false
        // Example: 12 h is 43,200,000 ms. Rotation needs strictly more than that, and then still
        // waits out the failure backoff.
        if (now - mulaiPada <= maksDurasiJam * 3_600_000L) return false
        return bolehCobaLagi(gagalBeruntun, terakhirGagalPada, now)
    }
}
