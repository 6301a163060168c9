package com.obneza.keyboard

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Calendar
import java.util.concurrent.Executors

/**
 * Counts the words in whatever was dictated, and what it cost to produce.
 * Days, weeks and months are calendar ones in the phone's timezone.
 *
 * Two costs per dictation:
 *   - Soniox, stored once it is matched against the usage logs by the
 *     row's `client_reference_id`; NULL until then.
 *   - Claude, from the cleanup pass's token counts.
 *
 * Rows are kept for [KEEP_DAYS] days.
 */
class WordStats(context: Context) : SQLiteOpenHelper(
    context.applicationContext, "murmur.db", null, 2
) {
    /** Words and cost in USD for a stretch of time. `pending` counts
     *  dictations with a reference id whose Soniox cost is not known yet. */
    data class Period(val words: Int, val cost: Double, val pending: Int)

    companion object {
        private const val KEEP_DAYS = 31
        private const val TAG = "Murmur"

        /** A word is any run of non-whitespace with at least one letter or digit in it. */
        private val WORD = Regex("""\S*[\p{L}\p{N}]\S*""")

        /** Counts the words the way the table counts them. */
        fun countWords(text: String): Int = WORD.findAll(text).count()

        /** All database work runs on this single thread. */
        private val worker = Executors.newSingleThreadExecutor()

        /** Posts results back to the main thread. */
        private val main by lazy { Handler(Looper.getMainLooper()) }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE dictations (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    ts          INTEGER NOT NULL,           -- Unix time in milliseconds
    ref_id      TEXT NOT NULL DEFAULT '',   -- Soniox client_reference_id
    text        TEXT NOT NULL,              -- what was dictated (as typed)
    words       INTEGER NOT NULL,
    soniox_cost REAL,                       -- USD from Soniox usage logs; NULL until matched
    claude_cost REAL NOT NULL DEFAULT 0     -- USD from the cleanup's token counts
)"""
        )
        db.execSQL("CREATE INDEX dictations_ts ON dictations (ts)")
        db.execSQL("CREATE INDEX dictations_ref ON dictations (ref_id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // Rows from version 1 get an empty ref_id, so they never count as pending.
            db.execSQL("ALTER TABLE dictations ADD COLUMN ref_id TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE dictations ADD COLUMN soniox_cost REAL")
            db.execSQL(
                "ALTER TABLE dictations ADD COLUMN claude_cost REAL NOT NULL DEFAULT 0"
            )
            // IF NOT EXISTS keeps the upgrade from failing if the index is already there.
            db.execSQL("CREATE INDEX IF NOT EXISTS dictations_ref ON dictations (ref_id)")
        }
    }

    /** Reserves an empty row for a dictation under its reference id, and
     *  drops rows older than [KEEP_DAYS] days. */
    fun start(referenceId: String) = write {
        val row = ContentValues().apply {
            put("ts", System.currentTimeMillis())
            put("ref_id", referenceId)
            put("text", "")
            put("words", 0)
        }
        // start and complete share the single worker, so this insert always lands before the
        // matching update, whatever thread calls them.
        it.insert("dictations", null, row)
        // 31 days is 2,678,400,000 ms, more than an Int holds; the trailing 1000L keeps the
        // product in Long.
        val cutoff = System.currentTimeMillis() - KEEP_DAYS * 24 * 60 * 60 * 1000L
        it.delete("dictations", "ts < ?", arrayOf(cutoff.toString()))
    }

    /** Fills in the row [start] reserved with the final text, its word count
     *  and the Claude cost. */
    fun complete(referenceId: String, text: String, claudeCost: Double) = write {
        // Whitespace-only text is stored empty and counts 0 words.
        val trimmed = text.trim()
        val values = ContentValues().apply {
            put("text", trimmed)
            put("words", countWords(trimmed))
            put("claude_cost", claudeCost)
        }
        // Updates every row carrying this id; if start never ran for it, nothing changes.
        it.update("dictations", values, "ref_id = ?", arrayOf(referenceId))
    }

    /** Today, this calendar week so far, and this calendar month so far.
     *
     *  Returns zeroes rather than throwing. */
    fun totals(): Totals {
        return try {
            val today = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // The locale decides which day the week starts on.
            val week = (today.clone() as Calendar).apply {
                set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
                // Setting DAY_OF_WEEK can land on a later day than today; stepping back one week
                // keeps the week start on or before today.
                if (after(today)) add(Calendar.WEEK_OF_YEAR, -1)
            }

            val month = (today.clone() as Calendar).apply {
                set(Calendar.DAY_OF_MONTH, 1)
            }

            // Each period counts rows with ts at or after its start, so today is also inside the
            // week and month totals.
            Totals(since(today.timeInMillis), since(week.timeInMillis), since(month.timeInMillis))
        } catch (e: Exception) {
            Log.e(TAG, "Could not read word stats", e)
            Totals(Period(0, 0.0, 0), Period(0, 0.0, 0), Period(0, 0.0, 0))
        }
    }

    /** This calendar week's word count, delivered on the main thread.
     *  `done` receives 0 if it cannot be read. */
    fun weekWords(done: (Int) -> Unit) {
        // totals() opens the database, so it runs here rather than on the calling thread.
        worker.execute {
            val words = try { totals().week.words } catch (e: Exception) { 0 }
            main.post { done(words) }
        }
    }

    private fun since(midnightInMillis: Long): Period = readableDatabase.rawQuery(
        // Rows with a reference id but no Soniox cost yet count as pending.
        """SELECT COALESCE(SUM(words), 0),
       COALESCE(SUM(COALESCE(soniox_cost, 0) + COALESCE(claude_cost, 0)), 0),
       COALESCE(SUM(CASE WHEN soniox_cost IS NULL AND ref_id != '' THEN 1 ELSE 0 END), 0)
FROM dictations WHERE ts >= ?""",
        arrayOf(midnightInMillis.toString())
    ).use {
        // An aggregate with no WHERE matches still returns one row; the COALESCEs turn its NULLs
        // into zeroes.
        if (it.moveToFirst()) Period(it.getInt(0), it.getDouble(1), it.getInt(2))
        else Period(0, 0.0, 0)
    }

    /** Runs [action] on the worker thread; failures are logged, never thrown. */
    private fun write(action: (SQLiteDatabase) -> Unit) {
        worker.execute {
            try {
                // Opening the writable database may create or upgrade it, which happens on this
                // thread.
                action(writableDatabase)
            } catch (e: Exception) {
                Log.e(TAG, "Could not update word stats", e)
            }
        }
    }

    data class Totals(val today: Period, val week: Period, val month: Period)
}
