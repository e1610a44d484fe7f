package io.evroza.poton.sprinter

/** Satu sampel lokasi. */
data class Sampel(val lat: Double, val lng: Double, val timestamp: Long)
