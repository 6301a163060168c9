/*
 * Checks Fbank.compute's framing and level. 400 samples give one frame and 399 none, and 16000
 * samples give 98 frames of 80 values each. A middle frame of a 1 kHz tone peaks more than 20
 * above silence.
 */
package com.obneza.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

class FbankTest {
    @Test
    fun frameCountFollowsLength() {
        assertEquals(0, Fbank.compute(ShortArray(399)).size)
        assertEquals(1, Fbank.compute(ShortArray(400)).size)
        val frames = Fbank.compute(ShortArray(16000))
        assertEquals(98, frames.size)
        assertTrue(frames.all { it.size == 80 })
    }

    @Test
    fun toneIsFarAboveSilence() {
        val tone = ShortArray(16000) { (8000 * sin(2 * PI * 1000 * it / 16000)).toInt().toShort() }
        val loud = Fbank.compute(tone)[50].max()
        val quiet = Fbank.compute(ShortArray(16000))[50].max()
        assertTrue("$loud vs $quiet", loud > quiet + 20)
    }
}
