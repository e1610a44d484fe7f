package io.evroza.poton.sprinter

/** Titik lokasi mentah. */
data class TitikMentah(
    val lat: Double, val lng: Double,
    val akurasiM: Double?, val kecepatanMs: Double?, val arah: Double?, val baterai: Int?,
    val timestamp: Long,
)
