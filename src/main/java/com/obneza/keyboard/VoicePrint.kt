package com.obneza.keyboard

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.FloatBuffer
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Speaker embedding from the bundled ONNX model: enrolls a voice from a
 * longer recording and compares prints by cosine similarity.
 */
class VoicePrint private constructor(private val context: Context) {

    /**
     * Created once and reused; it is only reached through embed, which is synchronized, so two
     * sessions are never built at the same time.
     */
    private var session: OrtSession? = null

    /** Loads the model from assets on first use. */
    private fun session(): OrtSession = session ?: run {
        val env = OrtEnvironment.getEnvironment()
        val bytes = context.assets.open(MODEL).use { it.readBytes() }
        val options = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }
        env.createSession(bytes, options).also { session = it }
    }

    /** L2-normalized embedding of [samples], or null if too short or on failure. */
    @Synchronized
    fun embed(samples: ShortArray): FloatArray? {
        val frames = Fbank.compute(samples)
        if (frames.size < MIN_FRAMES) return null
        return try {
            // Flatten the 80-bin frames into one [1, frames, 80] tensor
            val flat = FloatArray(frames.size * 80)
            // Row i lands at offset i * 80, so frame 3 fills 240 to 319. Each row is taken to hold
            // 80 bins.
            frames.forEachIndexed { i, row -> row.copyInto(flat, i * 80) }
            OnnxTensor.createTensor(
                OrtEnvironment.getEnvironment(),
                FloatBuffer.wrap(flat),
                longArrayOf(1, frames.size.toLong(), 80)
            ).use { input ->
                session().run(mapOf("x" to input)).use { result ->
                    @Suppress("UNCHECKED_CAST")
                    normalize((result[0].value as Array<FloatArray>)[0])
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Voice print failed", e)
            null
        }
    }

    /**
     * Averages the embeddings of the loud windows of [samples]; null if fewer
     * than [MIN_WINDOWS] of them could be embedded.
     */
    fun enroll(samples: ShortArray): FloatArray? {
        // Windows of 3 s start every 1.5 s, and samples past the last full window are dropped. 30
        // s (480,000 samples) gives 19 windows, and anything under 3 s gives none.
        val windows = (0..samples.size - WINDOW step HOP).map { samples.copyOfRange(it, it + WINDOW) }
        if (windows.isEmpty()) return null
        val levels = windows.map { levelDb(it) }
        // The floor follows the loudest window but never drops below -50 dB: loudest -18 dB gives
        // -38, loudest -40 gives -50. If even the loudest window is under -50, nothing passes.
        val floor = maxOf(QUIET_DB, levels.max() - SPEECH_RANGE_DB)
        val loud = windows.filterIndexed { i, _ -> levels[i] >= floor }
        // Windows that are too short or fail to embed are skipped rather than failing enrollment.
        val prints = loud.mapNotNull { embed(it) }
        if (prints.size < MIN_WINDOWS) return null
        val sum = FloatArray(prints[0].size)
        // Summing unit vectors and renormalizing gives their mean direction, so dividing by the
        // count first would change nothing.
        for (p in prints) for (i in p.indices) sum[i] += p[i]
        return normalize(sum)
    }

    companion object {

        private const val MODEL = "voice_print.onnx"
        private const val TAG = "Saydash"

        /** Identifies the model the stored prints were made with. */
        const val VERSION = "campplus-zh-en-int8-1"

        /** Fewer fbank frames than this are not embedded. */
        private const val MIN_FRAMES = 50

        /** At least this many loud windows must survive the adaptive gate. */
        private const val MIN_WINDOWS = 3

        @Volatile
        private var instance: VoicePrint? = null

        /**
         * Double-checked on the volatile field. The application context is kept, so no activity is
         * held.
         */
        fun get(context: Context): VoicePrint = instance ?: synchronized(this) {
            instance ?: VoicePrint(context.applicationContext).also { instance = it }
        }

        /** Cosine similarity - plain dot product, the embedding is L2-normalized. */
        fun similarity(a: FloatArray, b: FloatArray): Float {
            // Prints of different lengths score 0 instead of throwing.
            if (a.size != b.size) return 0f
            var s = 0f
            for (i in a.indices) s += a[i] * b[i]
            return s
        }

        /** RMS of a chunk in dBFS. */
        fun levelDb(samples: ShortArray): Double {
            var sum = 0.0
            for (v in samples) sum += v.toDouble() * v
            // An empty chunk divides by 1. The 1e-12 term keeps silence at -120 dB instead of
            // negative infinity, and a full-scale chunk is about 0 dB.
            val mean = sum / maxOf(1, samples.size)
            return 10.0 * log10(mean / (32768.0 * 32768.0) + 1e-12)
        }

        /** Adaptive speech floor: windows at most this far below the loudest
         *  window count as speech. */
        private const val SPEECH_RANGE_DB = 20.0

        /** Absolute floor: windows quieter than this never count as speech. */
        private const val QUIET_DB = -50.0

        private const val WINDOW = 48_000 // 3 s at 16 kHz, 1.5 s hop
        private const val HOP = 24_000

        private fun normalize(v: FloatArray): FloatArray {
            var norm = 0.0
            for (x in v) norm += x.toDouble() * x.toDouble()
            // An all-zero vector stays all zero instead of turning into NaN.
            val f = (1.0 / sqrt(norm).coerceAtLeast(1e-12)).toFloat()
            return FloatArray(v.size) { v[it] * f }
        }
    }
}
