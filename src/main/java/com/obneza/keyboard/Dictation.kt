package com.obneza.keyboard

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.InputConnection
import kotlin.concurrent.thread

/**
 * The keyboard's dictation, one at a time: a grant from the backend, the microphone streamed to
 * speech-to-text, and at the end the heard text checked for commands and snippets, shaped for
 * the field and typed. Everything here runs on the main thread except the recorder loop and
 * the voice match.
 */
class Dictation(private val ime: MurmurIme) {
    private val settings = MurmurSettings(ime)
    private val backend = Backend.get(ime)
    private val stats = WordStats(ime)
    private val main = Handler(Looper.getMainLooper())

    /** From the mic tap until the text is typed; null when idle. */
    private var session: Session? = null

    /** A dictation as typed: its text, where it starts, and how many characters followed it. */
    private class Typed(val text: String, val start: Int, val tail: Int)

    /** The last dictation typed into this field, for "delete that", rewrites and learning. */
    private var last: Typed? = null

    /** The mic key: starts a dictation or finishes the one listening. Taps while it starts or
     *  finishes do nothing. */
    fun toggle() {
        val s = session
        if (s == null) start() else if (s.stt != null) s.finish()
    }

    /** Leaving the field: a word corrected since the last dictation is learned, and that
     *  dictation forgotten. */
    fun onFinishInput() {
        learnCorrection()
        last = null
    }

    /** The keyboard is going away: a dictation under way stops without typing anything. */
    fun cancel() {
        session?.let { it.stop(); it.stt?.cancel() }
        session = null
    }

    private fun start() {
        learnCorrection()
        if (!backend.isSignedIn) return refuse(R.string.dictation_sign_in)
        if (ime.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return refuse(R.string.dictation_allow_mic)
        }
        val s = Session(DictationTarget.from(ime.currentInputEditorInfo, ime.packageManager))
        session = s
        ime.showStatus(ime.getString(R.string.dictation_starting))
        backend.startDictation { result ->
            if (session !== s) return@startDictation
            result.fold(onSuccess = s::listen, onFailure = {
                session = null
                // A refused grant shows the server's own words.
                ime.showStatus((it as? Backend.Failure)?.message ?: ime.getString(R.string.dictation_stopped, it.message))
            })
        }
    }

    /** Says why nothing records, and opens the settings screen where that is put right. */
    private fun refuse(message: Int) {
        ime.showStatus(ime.getString(message))
        ime.startActivity(Intent(ime, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private inner class Session(val target: DictationTarget) : SpeechToText.Listener {
        lateinit var grant: Backend.Grant
        val audio = AudioLog()
        var filter = SpeakerFilter(false)
        /** The enrolled voice, when other voices are ignored. */
        var print: FloatArray? = null
        var stt: SpeechToText? = null
        var focus: AudioFocusRequest? = null
        /** Cleared on the main thread; the recorder loop then sends its last chunk and the end. */
        @Volatile var recording = false
        var finishing = false
        /** The service has finished or failed: no more tokens come. */
        var heard = false
        /** Voice matches still running. */
        var scoring = 0
        var typing = false
        /** Why the dictation ended early, shown instead of the week's words. */
        var error: String? = null

        fun listen(grant: Backend.Grant) {
            val snapshot = settings.snapshot(target)
            val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, RATE),
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                session = null
                return ime.showStatus(ime.getString(R.string.voice_setup_mic_busy))
            }
            this.grant = grant
            print = snapshot.voicePrint
            filter = SpeakerFilter(snapshot.ignoreOtherVoices, audio, matchVoice = print != null)
            stats.start(grant.referenceId)
            val stt = SpeechToText(SpeechToText.config(snapshot, grant), this).also { it.start() }
            this.stt = stt
            ListeningService.onFinishRequested = ::finish
            ListeningService.start(ime)
            if (settings.pauseMedia) {
                focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
                    .also { ime.getSystemService(AudioManager::class.java)?.requestAudioFocus(it) }
            }
            record.startRecording()
            recording = true
            thread(name = "murmur-dictation") {
                // 3,200 bytes is 1,600 samples, 100 ms per read.
                val chunk = ByteArray(3200)
                try {
                    while (recording) {
                        val n = record.read(chunk, 0, chunk.size)
                        // A negative count is an error code: the audio ends there.
                        if (n < 0) break
                        if (n == 0) continue
                        audio.append(chunk, n)
                        stt.send(chunk, n)
                    }
                } finally {
                    try {
                        record.stop()
                    } catch (e: IllegalStateException) {
                        // Recorder not in a stoppable state
                    }
                    record.release()
                    // Sent after the last chunk, so the service has all the audio.
                    stt.finish()
                }
            }
            ime.showStatus(ime.getString(R.string.dictation_listening))
        }

        fun finish() {
            if (session !== this || finishing) return
            finishing = true
            recording = false
            ime.showStatus(ime.getString(R.string.dictation_finishing))
        }

        /** Releases the microphone, the notification and the audio focus. */
        fun stop() {
            recording = false
            ListeningService.onFinishRequested = null
            ListeningService.stop(ime)
            focus?.let { ime.getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(it) }
            focus = null
        }

        override fun onTokens(tokens: List<SpeechToText.Token>) {
            if (session !== this || heard) return
            val partial = StringBuilder()
            for (t in tokens) when {
                !t.isFinal -> partial.append(t.text)
                t.text == "<end>" -> if (settings.autoStop) finish()
                else -> filter.addFinal(SpeakerFilter.Token(t.text, t.speaker, t.startMs, t.endMs))
            }
            score(false)
            val shown = (filter.finalText + partial).trim()
            if (shown.isNotEmpty() && !finishing) ime.showStatus(shown)
        }

        override fun onFinished() = end(null)

        // What was final so far is still typed.
        override fun onError(reason: String) = end(ime.getString(R.string.dictation_stopped, reason))

        private fun end(error: String?) {
            if (session !== this || heard) return
            heard = true
            this.error = error
            stop()
            score(true)
            settle()
        }

        /** Speakers' audio goes to the voice print off the main thread; scores come back here. */
        private fun score(settling: Boolean) {
            val print = print ?: return
            for ((speaker, samples) in filter.takeForScoring(settling)) {
                val ms = speaker.ms
                scoring++
                thread(name = "murmur-voice-match") {
                    val embedding = VoicePrint.get(ime).embed(samples)
                    main.post {
                        filter.setScore(speaker, embedding?.let { VoicePrint.similarity(it, print) }, ms)
                        scoring--
                        settle()
                    }
                }
            }
        }

        /** Types once the service is done and no voice is still being matched. */
        private fun settle() {
            if (session !== this || !heard || scoring > 0 || typing) return
            typing = true
            deliver(this)
        }
    }

    /** The heard text: a literal cue, a command or a snippet first, else shaped and typed. */
    private fun deliver(s: Session) {
        val heard = s.filter.finalText.trim()
        val error = s.error
        if (heard.isEmpty()) return report(s, "", error ?: ime.getString(R.string.dictation_nothing))
        if (settings.voiceCommands) {
            VoiceCommands.literalText(heard)?.let { return report(s, type(s, it), error) }
            VoiceCommands.matchWhole(heard)?.let {
                run(it)
                return report(s, "", error ?: VoiceCommands.describe(it))
            }
            VoiceCommands.matchReplace(heard)?.let { (r, leadIn) -> return report(s, replace(s, r, leadIn), error) }
            VoiceCommands.matchRewrite(heard)?.let { return rewrite(s, it) }
        }
        Snippets.match(heard, settings.snippets)?.let { return report(s, type(s, it.text, fit = false), error) }
        shape(s, Snippets.replaceWithin(heard, settings.replacements)) { report(s, type(s, it), error) }
    }

    /** Spoken emoji, the field's form, then cleanup and translation where the field takes prose. */
    private fun shape(s: Session, heard: String, done: (String) -> Unit) {
        val text = TextFormatter.format(Emoji.replace(heard), s.target)
        val numbers = numberClass()
        if (numbers != 0) return done(TextFormatter.keepNumberCharacters(text, numbers))
        val prose = !s.target.isExactField
        val translateTo = settings.translateTo
        val translate = { t: String ->
            if (!prose || translateTo.isEmpty()) done(t)
            // A null answer keeps the text.
            else backend.rewrite(t, null, translateTo, settings.cleanupTone, s.target, s.grant.id) { done(it ?: t) }
        }
        if (prose && settings.aiCleanup) {
            backend.cleanup(text, settings.cleanupTone, s.target, s.grant.id) { translate(it ?: text) }
        } else {
            translate(text)
        }
    }

    /** Types [text] at the cursor, fitted to the text around it unless the field is exact; returns what was typed. */
    private fun type(s: Session, text: String, fit: Boolean = true): String {
        val ic = ime.currentInputConnection ?: return ""
        val (field, a, b) = ime.fieldText() ?: return ""
        val f = if (fit && !s.target.isExactField) TextFormatter.fitToCursor(text, field.substring(0, a), field.substring(b)) else TextFormatter.Fit(text)
        if (f.text.isEmpty()) return ""
        val prose = !s.target.isExactField && numberClass() == 0
        var out = f.text
        // Dictated words never run into the word before them.
        if (prose && a > 0 && (field[a - 1].isLetterOrDigit() || field[a - 1] in ".,;:!?")) out = " $out"
        if (prose && settings.addTrailingSpace) out += " "
        ic.beginBatchEdit()
        if (f.deleteAfter > 0) ic.deleteSurroundingText(0, f.deleteAfter)
        ic.commitText(out, 1)
        ic.endBatchEdit()
        last = Typed(out, a, field.length - b - f.deleteAfter)
        return out
    }

    /** "replace X with Y": the lead-in is typed, then the last X before the cursor becomes Y. */
    private fun replace(s: Session, r: Replacement, leadIn: String): String {
        val typed = if (leadIn.isEmpty()) "" else type(s, leadIn)
        val ic = ime.currentInputConnection ?: return typed
        val before = ime.fieldText()?.let { (field, a, _) -> field.substring(0, a) } ?: return typed
        val (text, at) = VoiceCommands.applyReplace(before, r) ?: return typed
        ic.beginBatchEdit()
        ic.deleteSurroundingText(before.length - at, 0)
        ic.commitText(text.substring(at), 1)
        ic.endBatchEdit()
        return typed
    }

    /**
     * A rewrite request: the last dictation, where it still stands, becomes the backend's answer,
     * and the cursor keeps its place from the dictation's end.
     */
    private fun rewrite(s: Session, instruction: String) {
        val t = last ?: return report(s, "", s.error)
        val old = t.text.trim()
        backend.rewrite(old, instruction, null, settings.cleanupTone, s.target, s.grant.id) { answer ->
            val ic = ime.currentInputConnection
            val at = t.start + t.text.indexOf(old)
            val (field, cursor, _) = ime.fieldText() ?: Triple("", 0, 0)
            if (answer != null && ic != null && field.regionMatches(t.start, t.text, 0, t.text.length)) {
                val text = t.text.replace(old, answer)
                val to = cursor + text.length - t.text.length
                ic.beginBatchEdit()
                ic.setSelection(at, at + old.length)
                ic.commitText(answer, 1)
                ic.setSelection(to, to)
                ic.endBatchEdit()
                last = Typed(text, t.start, t.tail)
            }
            report(s, answer.orEmpty(), s.error)
        }
    }

    /** Runs a spoken command on the field. */
    private fun run(c: VoiceCommand) {
        val ic = ime.currentInputConnection ?: return
        val (field, a, _) = ime.fieldText() ?: return
        val before = field.substring(0, a)
        when (c.kind) {
            CommandKind.DELETE_THAT -> {
                // Only while the last dictation still stands just before the cursor.
                last?.let { if (before.endsWith(it.text)) ic.deleteSurroundingText(it.text.length, 0) }
                last = null
            }
            CommandKind.DELETE_WORDS -> ic.deleteSurroundingText(a - VoiceCommands.startOfLastWords(before, c.count), 0)
            CommandKind.BACKSPACE -> ic.deleteSurroundingText(1, 0)
            CommandKind.NEW_LINE -> ic.commitText("\n", 1)
            CommandKind.NEW_PARAGRAPH -> ic.commitText("\n\n", 1)
            CommandKind.ENTER -> ime.enter()
            CommandKind.SELECT_ALL -> ic.performContextMenuAction(android.R.id.selectAll)
            CommandKind.COPY -> ic.performContextMenuAction(android.R.id.copy)
            CommandKind.CUT -> ic.performContextMenuAction(android.R.id.cut)
            CommandKind.PASTE -> ic.performContextMenuAction(android.R.id.paste)
            CommandKind.UNDO -> ctrlZ(ic, 0)
            CommandKind.REDO -> ctrlZ(ic, KeyEvent.META_SHIFT_ON)
            CommandKind.CLEAR_ALL -> {
                ic.setSelection(0, field.length)
                ic.commitText("", 1)
            }
        }
    }

    private fun ctrlZ(ic: InputConnection, meta: Int) {
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            ic.sendKeyEvent(KeyEvent(0, 0, action, KeyEvent.KEYCODE_Z, 0, KeyEvent.META_CTRL_ON or meta))
        }
    }

    /** Usage to the backend and the word table; then the week's words, or [status]. */
    private fun report(s: Session, typed: String, status: String?) {
        session = null
        backend.completeDictation(s.grant.id, WordStats.countWords(typed))
        stats.complete(s.grant.referenceId, typed, 0.0)
        if (status != null) return ime.showStatus(status)
        stats.weekWords { words ->
            if (session == null) ime.showStatus(ime.getString(R.string.dictation_done, words, TextEdits.minutesSaved(words)))
        }
    }

    /** A single word the user changed by hand in the last dictation becomes a custom word. */
    private fun learnCorrection() {
        val t = last ?: return
        val field = ime.fieldText()?.first ?: return
        val end = field.length - t.tail
        if (t.start > end) return
        TextEdits.correctedWord(t.text, field.substring(t.start, end))?.let { settings.addCustomWord(it) }
    }

    /** The input class of a number, phone or date field, else 0. */
    private fun numberClass(): Int {
        val cls = (ime.currentInputEditorInfo?.inputType ?: 0) and InputType.TYPE_MASK_CLASS
        return if (cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE || cls == InputType.TYPE_CLASS_DATETIME) cls else 0
    }

    companion object {
        private const val RATE = 16_000
    }
}
