/*
 * Keeps location points in a local SQLite table as a first-in-first-out queue until they are sent.
 * Callers enqueue each point, read the oldest rows with ambilBatch, and then delete exactly those
 * ids with hapus. jumlah and queuedAtTerlama supply the pending count and oldest queue time that
 * AturanRekam.waktunyaFlush takes. The autoincrement id defines age, so both trimming and batching
 * treat the lowest ids as the oldest.
 */
package io.evroza.poton.sprinter

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Antrean titik lokasi offline-first di SQLite (android.database.sqlite — nol
 * dependensi baru). Titik masuk di sini dulu sebelum flush.
 * - [maks] (default [AturanRekam.MAX_ANTRE]) cegah tumbuh tanpa batas (hapus terlama).
 */
class AntreanTitik(ctx: Context) :
    SQLiteOpenHelper(ctx, "poton_antrean.db", null, 1) {

    /**
     * Runs only when the database is first created; nullable columns hold optional readings, and
     * bergerak is stored as integer 0 or 1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """create table titik (
                 id integer primary key autoincrement,
                 outlet_id text not null,
                 courier_id text not null,
                 lat real not null,
                 lng real not null,
                 akurasi_m real,
                 kecepatan_ms real,
                 arah real,
                 baterai integer,
                 sumber text not null,
                 bergerak integer not null,
                 direkam_pada text not null,
                 queued_at integer not null
               )"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {}

    /**
     * Inserts the point, then trims the table to at most maks rows by deleting the lowest ids. For
     * example, with maks 5000 and 5001 rows, the limit is max(0, 5001 - 5000) = 1, so one oldest
     * row is removed; below maks the limit is 0.
     */
    fun enqueue(t: TitikAntre, maks: Int = AturanRekam.MAX_ANTRE) {
        val db = writableDatabase
        db.insert("titik", null, ContentValues().apply {
            put("outlet_id", t.outletId); put("courier_id", t.courierId)
            put("lat", t.lat); put("lng", t.lng)
            // A null field is not put at all, so the column stays SQL NULL and ambilBatch reads it
            // back as null.
            t.akurasiM?.let { put("akurasi_m", it) }
            t.kecepatanMs?.let { put("kecepatan_ms", it) }
            t.arah?.let { put("arah", it) }
            t.baterai?.let { put("baterai", it) }
            put("sumber", t.sumber); put("bergerak", if (t.bergerak) 1 else 0)
            put("direkam_pada", t.direkamPada); put("queued_at", t.queuedAt)
        })
        // Batasi ukuran antrean: hapus titik terlama di atas maks.
        db.execSQL(
            """delete from titik where id in (
                 select id from titik order by id asc
                 limit max(0, (select count(*) from titik) - ?)
               )""", arrayOf(maks)
        )
    }

    /**
     * Reads up to n of the oldest rows without removing them; unless their ids are passed to
     * hapus, the same rows return on the next call.
     */
    fun ambilBatch(n: Int): List<TitikAntre> {
        val hasil = mutableListOf<TitikAntre>()
        readableDatabase.rawQuery(
            "select id,outlet_id,courier_id,lat,lng,akurasi_m,kecepatan_ms,arah,baterai,sumber,bergerak,direkam_pada,queued_at from titik order by id asc limit ?",
            arrayOf(n.toString())
        ).use { c ->
            while (c.moveToNext()) {
                hasil.add(
                    TitikAntre(
                        id = c.getLong(0), outletId = c.getString(1), courierId = c.getString(2),
                        lat = c.getDouble(3), lng = c.getDouble(4),
                        akurasiM = if (c.isNull(5)) null else c.getDouble(5),
                        kecepatanMs = if (c.isNull(6)) null else c.getDouble(6),
                        arah = if (c.isNull(7)) null else c.getDouble(7),
                        baterai = if (c.isNull(8)) null else c.getInt(8),
                        sumber = c.getString(9), bergerak = c.getInt(10) == 1,
                        direkamPada = c.getString(11), queuedAt = c.getLong(12)
                    )
                )
            }
        }
        return hasil
    }

    /**
     * Uses one placeholder per id; returning early on an empty list avoids the invalid SQL "in
     * ()".
     */
    fun hapus(ids: List<Long>) {
        if (ids.isEmpty()) return
        writableDatabase.execSQL(
            "delete from titik where id in (${ids.joinToString(",") { "?" }})",
            ids.map { it.toString() }.toTypedArray()
        )
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst is not checked.
     */
    fun jumlah(): Int =
        readableDatabase.rawQuery("select count(*) from titik", null).use { c ->
            c.moveToFirst(); c.getInt(0)
        }

    /** queued_at terlama (ms); null bila kosong. */
    fun queuedAtTerlama(): Long? =
        readableDatabase.rawQuery("select min(queued_at) from titik", null).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
        }

    /**
     * Deletes every queued point, including points that have not been sent.
     */
    fun bersihkan() {
        writableDatabase.execSQL("delete from titik")
    }
}
