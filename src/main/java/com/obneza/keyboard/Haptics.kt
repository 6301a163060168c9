package com.obneza.keyboard

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** Key-press vibration at the strength set in [MurmurSettings.vibrationPercent]; 0 is off. */
class Haptics(context: Context, private val settings: MurmurSettings) {
    private val vibrator = context.getSystemService(Vibrator::class.java)

    fun key() = buzz(KEY_MS)

    fun strong() = buzz(STRONG_MS)

    private fun buzz(ms: Long) {
        val percent = settings.vibrationPercent
        if (percent <= 0 || vibrator?.hasVibrator() != true) return
        vibrator.vibrate(VibrationEffect.createOneShot(ms, (percent * 255 / 100).coerceAtLeast(1)))
    }

    companion object {
        private const val KEY_MS = 12L
        private const val STRONG_MS = 30L
    }
}
