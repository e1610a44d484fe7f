package io.evroza.poton.sprinter

/** Satu titik yang menunggu dikirim; [id] bawaan 0. */
data class TitikAntre(
    val id: Long = 0,
    val outletId: String,
    val courierId: String,
    val lat: Double,
    val lng: Double,
    val akurasiM: Double?,
    val kecepatanMs: Double?,
    val arah: Double?,
    val baterai: Int?,
    val sumber: String,
    val bergerak: Boolean,
    val direkamPada: String,
    val queuedAt: Long,
)
