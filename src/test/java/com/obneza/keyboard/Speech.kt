package com.obneza.keyboard

import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Speech made with Debian's flite (rms voice) and played to every AudioRecord the code opens. */
object Speech {
    /** 16 kHz mono PCM16 of [text], cached under target/speech/. */
    fun pcm(text: String): ByteArray {
        val dir = File("target/speech").apply { mkdirs() }
        val raw = File(dir, text.replace(Regex("\\W+"), "_") + ".raw")
        if (!raw.exists()) {
            val wav = File(dir, raw.name + ".wav")
            run("flite", "-voice", "rms", "-t", text, "-o", wav.path)
            run("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", raw.path)
        }
        return raw.readBytes()
    }

    private fun run(vararg cmd: String) {
        check(ProcessBuilder(*cmd).inheritIO().start().waitFor() == 0) { cmd.joinToString(" ") }
    }

    /**
     * Each recorder opened from now on hears [phrases] from the start, each followed by
     * [gapMs] of silence, then silence for good; paced at [speed] times real time.
     */
    fun say(vararg phrases: String, gapMs: Int = 1500, speed: Double = 3.0) {
        val out = ByteArrayOutputStream()
        for (p in phrases) { out.write(pcm(p)); out.write(ByteArray(gapMs * 32)) }
        val audio = out.toByteArray()
        // Robolectric asks for the source at every read: one per recorder, kept here.
        val sources = java.util.WeakHashMap<Any, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record ->
            synchronized(sources) { sources.getOrPut(record) { object : ShadowAudioRecord.AudioRecordSource {
                var sent = 0L
                var began = 0L
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    if (began == 0L) began = System.nanoTime()
                    // Never ahead of the clock: 32 bytes a millisecond, times speed.
                    val ahead = (sent / 32.0 / speed - (System.nanoTime() - began) / 1e6).toLong()
                    if (ahead > 0) Thread.sleep(ahead)
                    for (i in 0 until size) {
                        val at = sent + i
                        data[offset + i] = if (at < audio.size) audio[at.toInt()] else 0
                    }
                    sent += size
                    return size
                }
            } } }
        }
    }

    /** Runs the main looper until [done] holds, failing after [seconds]. */
    fun waitUntil(seconds: Int = 60, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
