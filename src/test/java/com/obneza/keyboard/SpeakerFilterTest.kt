/*
 * Checks SpeakerFilter with two speakers' tokens over audio whose first second is louder than the
 * next. Filtering keeps only the louder speaker's words, while no filtering keeps all words in
 * order.
 */
package com.obneza.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class SpeakerFilterTest {
    /** One second of a loud voice, then one second of a quiet one. */
    private val audio = AudioLog().apply {
        // Odd bytes are the high bytes of little-endian 16-bit samples, so the first 32000 bytes
        // give samples of 40 × 256 = 10240 and the rest 512.
        val bytes = ByteArray(64000) { i -> if (i % 2 == 1) (if (i < 32000) 40 else 2).toByte() else 0 }
        append(bytes, bytes.size)
    }

    private fun filter(enabled: Boolean) = SpeakerFilter(enabled, audio).apply {
        addFinal(SpeakerFilter.Token("mine", "1", 0, 400))
        addFinal(SpeakerFilter.Token(" too", "1", 400, 900))
        addFinal(SpeakerFilter.Token(" theirs", "2", 1000, 1500))
        addFinal(SpeakerFilter.Token(" also", "2", 1500, 1900))
    }

    @Test
    fun quieterSpeakerIsDroppedOnlyWhenFiltering() {
        assertEquals("mine too", filter(true).finalText)
        assertEquals("mine too theirs also", filter(false).finalText)
    }
}
