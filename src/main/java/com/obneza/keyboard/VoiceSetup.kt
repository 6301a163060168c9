/*
 * Records a spoken script and turns it into a stored voice print. The positive button starts an
 * AudioRecord capture whose reader thread appends raw 16-bit PCM to a shared buffer, while a
 * main-thread tick drives the progress bar and enables stopping after MIN_MS. A second press, or
 * reaching MAX_MS, stops capture and hands the bytes to VoicePrint.enroll on a worker thread. The
 * volatile recording flag is shared by the click handler, the tick, the reader thread and the
 * dismiss listener, and clearing it ends both loops. The result is posted back to the main thread,
 * which either saves it or resets the button for another try.
 */
package com.obneza.keyboard

import android.app.Activity
import android.app.AlertDialog
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

/**
 * The enrollment dialog: the user reads a script aloud for 12 to 30 seconds;
 * the recording goes through VoicePrint.enroll and the resulting print is
 * saved to the settings.
 */
class VoiceSetup(
    private val activity: Activity,
    private val settings: MurmurSettings,
    private val onSaved: () -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written by the reader thread and copied by finish, both under synchronized(audio); start
     * empties it so a retry does not keep the previous take.
     */
    private val audio = ByteArrayOutputStream()
    /**
     * Volatile because the main thread clears it while the reader thread polls it in its loop.
     */
    @Volatile private var recording = false
    private var startedAt = 0L

    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    fun show() {
        val status = TextView(activity).apply {
            setText(R.string.voice_setup_ready)
            setTextSize(14f)
            alpha = 0.7f
        }
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The bar counts milliseconds, so elapsed time maps straight onto progress: 15,000 ms
            // fills half of the 30,000 ms bar.
            max = MAX_MS.toInt()
            isIndeterminate = false
        }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
            addView(TextView(activity).apply {
                setText(R.string.voice_setup_intro)
                setTextSize(14f)
            })
            addView(TextView(activity).apply {
                setText(R.string.voice_setup_script)
                setTextSize(17f)
                setLineSpacing(0f, 1.2f)
                setPadding(0, dp(12), 0, dp(12))
            })
            addView(bar)
            addView(status)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.voice_setup_title)
            .setView(body)
            .setPositiveButton(R.string.voice_setup_start, null)
            .setNegativeButton(R.string.snippet_cancel, null)
            .create()
        // Any dismissal (cancel, back, or after saving) stops the reader thread, which then
        // releases the microphone, and drops any pending tick.
        dialog.setOnDismissListener {
            recording = false
            main.removeCallbacksAndMessages(null)
        }
        // The click listener is attached here, after the dialog exists, so a press does not
        // dismiss the dialog and the same button can both start and stop.
        dialog.setOnShowListener {
            val action = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            action.setOnClickListener {
                if (!recording) {
                    if (!start()) {
                        // Microphone could not be opened
                        status.setText(R.string.voice_setup_mic_busy)
                        return@setOnClickListener
                    }
                    action.setText(R.string.voice_setup_done)
                    // Stays disabled until the tick sees MIN_MS elapsed.
                    action.isEnabled = false
                    val tick = object : Runnable {
                        override fun run() {
                            if (!recording) return
                            val elapsed = SystemClock.uptimeMillis() - startedAt
                            bar.progress = elapsed.toInt()
                            status.text = activity.getString(
                                R.string.voice_setup_recording, (elapsed / 1000).toInt()
                            )
                            action.isEnabled = elapsed >= MIN_MS
                            // At 30,000 ms recording is still true, so performClick takes the stop
                            // branch; returning keeps a new tick from being posted.
                            if (elapsed >= MAX_MS) {
                                action.performClick()
                                return
                            }
                            main.postDelayed(this, 100)
                        }
                    }
                    main.post(tick)
                } else {
                    // Clearing the flag ends the read loop; both buttons stay disabled while the
                    // print is computed.
                    recording = false
                    action.isEnabled = false
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                    status.setText(R.string.voice_setup_checking)
                    finish(dialog, status, action)
                }
            }
        }
        dialog.show()
    }

    private fun start(): Boolean {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuf, SAMPLE_RATE) // ~0.5 s
        )
        // A recorder that failed to initialize is released at once; returning false makes the
        // caller show the busy message.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        var suppressor: NoiseSuppressor? = null
        if (NoiseSuppressor.isAvailable()) {
            try {
                // If create returns null, suppressor stays null and recording goes ahead
                // unfiltered.
                suppressor = NoiseSuppressor.create(record.audioSessionId)?.apply { setEnabled(true) }
            } catch (e: Exception) {
                // Suppressor unavailable; record without it
            }
        }
        audio.reset()
        record.startRecording()
        recording = true
        startedAt = SystemClock.uptimeMillis()
        thread(name = "saydash-voice-setup") {
            // 3,200 bytes is 1,600 samples, 100 ms at 16 kHz.
            val chunk = ByteArray(3200)
            try {
                while (recording) {
                    val n = record.read(chunk, 0, chunk.size)
                    if (n > 0) synchronized(audio) { audio.write(chunk, 0, n) }
                    // A negative count is an error code from read; leaving the loop lets the
                    // finally block stop and release the recorder.
                    if (n < 0) break
                }
            } finally {
                try {
                    record.stop()
                } catch (e: IllegalStateException) {
                    // Recorder not in a stoppable state
                }
                suppressor?.release()
                record.release()
            }
        }
        return true
    }

    private fun finish(dialog: AlertDialog, status: TextView, action: Button) {
        // Copies the buffer under the lock so the reader thread can keep writing while samples are
        // decoded.
        val bytes = synchronized(audio) { audio.toByteArray() }
        val print = VoicePrint.get(activity)
        thread(name = "saydash-voice-print") {
            // 16-bit little-endian PCM to samples
            val samples = ShortArray(bytes.size / 2) { i ->
                ((bytes[2 * i].toInt() and 0xff) or (bytes[2 * i + 1].toInt() shl 8)).toShort()
            }
            // Runs off the main thread. A 12 s take (192,000 samples) yields 7 three-second
            // windows at a 1.5 s hop, and enroll needs at least 3 of them loud enough to embed.
            val vector = print.enroll(samples) // speech-gated, see VoicePrint.enroll
            main.post {
                // If the dialog was dismissed meanwhile, the result is discarded and nothing is
                // saved.
                if (!dialog.isShowing) return@post
                if (vector == null) {
                    // Too little usable speech
                    status.setText(R.string.voice_setup_failed)
                    action.setText(R.string.voice_setup_start)
                    action.isEnabled = true
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                    return@post
                }
                settings.voicePrint = vector
                Toast.makeText(activity, R.string.voice_setup_saved, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                onSaved()
            }
        }
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        /**
         * Recording cannot be stopped by hand before MIN_MS and is stopped by the tick at MAX_MS.
         */
        private const val MIN_MS = 12_000L
        private const val MAX_MS = 30_000L
    }
}
