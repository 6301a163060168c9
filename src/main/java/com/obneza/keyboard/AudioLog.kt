package com.obneza.keyboard

import kotlin.math.max
import kotlin.math.min

/**
 * Keeps the recording as PCM16 samples and slices it after the fact.
 * All access is synchronized, so appends and reads may come from different threads.
 */
class AudioLog {
    private var data = ShortArray(SAMPLE_RATE * 30)
    private var size = 0

    @Synchronized
    fun append(bytes: ByteArray, count: Int) {
        // Two bytes per sample; an odd trailing byte is dropped, and once 15 minutes are stored,
        // further audio is discarded.
        val n = min(count / 2, MAX_SECONDS * SAMPLE_RATE - size)
        if (n <= 0) return
        if (size + n > data.size) {
            // Doubles capacity, capped at 14,400,000 samples (900 s at 16 kHz).
            data = data.copyOf(min(max(data.size * 2, size + n), MAX_SECONDS * SAMPLE_RATE))
        }
        for (i in 0 until n) {
            val lo = bytes[i * 2].toInt() and 0xff
            // Little-endian: the high byte keeps its sign, and the low byte is masked.
            data[size + i] = ((bytes[i * 2 + 1].toInt() shl 8) or lo).toShort()
        }
        size += n
    }

    /** Sum of squares and sample count for a millisecond range. */
    fun power(startMs: Int, endMs: Int): Pair<Double, Int>? {
        synchronized(this) {
            val a = startMs * PER_MS
            val b = min(endMs * PER_MS, size)
            if (b <= a) return null
            var sum = 0.0
            for (i in a until b) sum += data[i].toDouble() * data[i]
            return sum to b - a
        }
    }

    /**
     * Last-maxMs window of the given speech spans stitched into one chunk,
     * keeping the newest audio.
     */
    fun speech(spans: List<IntArray>, maxMs: Int): ShortArray? = synchronized(this) {
        var budget = maxMs * PER_MS
        val parts = mutableListOf<ShortArray>()
        // newest first: priority goes to the end of the stitched chunk
        for (s in spans.asReversed()) {
            if (budget <= 0) break
            val a = s[0] * PER_MS
            val b = min(s[1] * PER_MS, size)
            if (b <= a) continue
            // Keeps only the span's newest samples that fit the remaining budget.
            val from = max(a, b - budget)
            parts.add(data.copyOfRange(from, b))
            budget -= b - from
        }
        if (parts.isEmpty()) null else ShortArray(parts.sumOf { it.size }).also { out ->
            var off = 0
            // Parts were gathered newest first, so reverse them to restore time order.
            for (p in parts.asReversed()) { p.copyInto(out, off); off += p.size }
        }
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val PER_MS = 16  // samples per millisecond
        private const val MAX_SECONDS = 900  // 15 min
    }
}
