package com.obneza.keyboard

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

/**
 * 80-bin log-mel filter-bank features of 16 kHz audio: 25 ms frames every 10 ms, DC removed,
 * pre-emphasis 0.97, Povey window, 512-point FFT, mel filters from 20 Hz to 8 kHz.
 */
object Fbank {
    private const val FRAME = 400
    private const val SHIFT = 160
    private const val FFT = 512
    private const val BINS = 80
    private const val RATE = 16000.0

    private val window = DoubleArray(FRAME) { (0.5 - 0.5 * cos(2 * PI * it / (FRAME - 1))).pow(0.85) }
    private val cosT = DoubleArray(FFT / 2) { cos(2 * PI * it / FFT) }
    private val sinT = DoubleArray(FFT / 2) { -sin(2 * PI * it / FFT) }

    private fun mel(f: Double) = 1127.0 * ln(1.0 + f / 700.0)

    /** Triangle weights of each mel filter over the FFT bins 0 until FFT / 2. */
    private val filters: Array<DoubleArray> = run {
        val lo = mel(20.0)
        val step = (mel(RATE / 2) - lo) / (BINS + 1)
        Array(BINS) { b ->
            val left = lo + b * step
            DoubleArray(FFT / 2) { k ->
                val m = mel(k * RATE / FFT)
                when {
                    m <= left || m >= left + 2 * step -> 0.0
                    m <= left + step -> (m - left) / step
                    else -> (left + 2 * step - m) / step
                }
            }
        }
    }

    /** One row of 80 log energies per frame; no frames for fewer than 400 samples. */
    fun compute(samples: ShortArray): Array<FloatArray> {
        val count = if (samples.size < FRAME) 0 else 1 + (samples.size - FRAME) / SHIFT
        return Array(count) { f ->
            val start = f * SHIFT
            val mean = (start until start + FRAME).sumOf { samples[it].toDouble() } / FRAME
            val re = DoubleArray(FFT)
            val im = DoubleArray(FFT)
            for (i in 0 until FRAME) re[i] = samples[start + i] - mean
            for (i in FRAME - 1 downTo 1) re[i] -= 0.97 * re[i - 1]
            re[0] -= 0.97 * re[0]
            for (i in 0 until FRAME) re[i] *= window[i]
            fft(re, im)
            FloatArray(BINS) { b ->
                val w = filters[b]
                var e = 0.0
                for (k in 0 until FFT / 2) if (w[k] > 0) e += w[k] * (re[k] * re[k] + im[k] * im[k])
                ln(maxOf(e, 1.1920929e-7)).toFloat()
            }
        }
    }

    /** In-place radix-2 FFT of length [FFT]. */
    private fun fft(re: DoubleArray, im: DoubleArray) {
        var j = 0
        for (i in 1 until FFT) {
            var bit = FFT shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) { val t = re[i]; re[i] = re[j]; re[j] = t }
        }
        var len = 2
        while (len <= FFT) {
            val stride = FFT / len
            for (s in 0 until FFT step len) for (k in 0 until len / 2) {
                val c = cosT[k * stride]
                val d = sinT[k * stride]
                val a = s + k
                val b = a + len / 2
                val tr = re[b] * c - im[b] * d
                val ti = re[b] * d + im[b] * c
                re[b] = re[a] - tr; im[b] = im[a] - ti
                re[a] += tr; im[a] += ti
            }
            len = len shl 1
        }
    }
}
