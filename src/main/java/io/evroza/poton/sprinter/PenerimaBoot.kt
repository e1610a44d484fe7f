package io.evroza.poton.sprinter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Menyalakan ulang pelacakan yang belum selesai setelah perangkat dinyalakan atau
 * paket diperbarui.
 */
class PenerimaBoot : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val aksi = intent.action
        if (aksi != Intent.ACTION_BOOT_COMPLETED &&
            aksi != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        // Hanya bila sesi masih aktif.
        if (!SesiStore(ctx).aktif) return

        ContextCompat.startForegroundService(
            ctx,
            Intent(ctx, LayananPelacak::class.java)
                .setAction(LayananPelacak.ACTION_MULAI)
        )
    }
}
