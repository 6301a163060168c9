package com.obneza.keyboard

import kotlin.math.log10
import kotlin.math.max

/**
 * Decides which diarized speakers' tokens are typed. Speakers are compared by
 * how loud they are on the session's speech band; when [matchVoice] is on,
 * voice-match scores gate that pick first.
 */
class SpeakerFilter(
    private val enabled: Boolean,
    /** The session's voice band; null rates no levels at all. */
    private val audio: AudioLog? = null,
    /** Vote on voice-match scores as well as on loudness. */
    private val matchVoice: Boolean = false,
) {
    /** One diarization segment in a final; a null speaker is always kept. */
    class Token(val text: String, val speaker: String?, val startMs: Int = -1, val endMs: Int = -1)

    /** What is known about one diarized speaker. */
    class Speaker(val id: String) {
        var tokens = 0
        var ms = 0
        /** The level on the speech filter: energy sum, sample count, dB.
            dB is null until the first audio of this speaker is measured. */
        var levelDb: Double? = null
            internal set
        internal var power = 0.0
        internal var samples = 0L
        /** All turns this speaker speaks in, as absolute ms. */
        internal val spans = ArrayList<IntArray>()
        /** Voice-match score; null until scored. */
        var score: Float? = null
        internal var scoredMs = 0
        internal var scoring = false

        /** The level is a mean over time (dB of the summed energy). */
        internal fun updateLevel() {
            // Mean energy over 16-bit full scale squared, so a full-scale square wave reads 0 dB
            // and half amplitude about -6 dB. The 1e-12 floor keeps silence at -120 dB instead of
            // negative infinity.
            if (samples > 0) levelDb = 10 * log10(power / samples / (32768.0 * 32768.0) + 1e-12)
        }
    }

    private val finalTokens = mutableListOf<Token>()
    /**
     * Insertion order decides ties in pick and the order describe lists speakers.
     */
    private val speakers = linkedMapOf<String, Speaker>()
    /** The kept set, derived once; everything that changes it invalidates it. */
    private var kept: Set<String>? = null

    fun addFinal(text: String, speaker: String?) = addFinal(Token(text, speaker))

    /** Files the token under its speaker; tokens without a letter or digit
        count for no speaker. */
    fun addFinal(token: Token) {
        finalTokens.add(token)
        val id = token.speaker ?: return
        // Such tokens still stay in the final text, but they never create a speaker or add to its
        // counts.
        if (token.text.none { it.isLetterOrDigit() }) return
        val s = speakers.getOrPut(id) { Speaker(id) }
        s.tokens++
        if (token.startMs >= 0 && token.endMs > token.startMs) {
            val t = s.spans.lastOrNull()
            // Example: last turn 0..1000 and token 1200..1800. The 200 ms gap is within
            // MERGE_GAP_MS, so the turn becomes 0..1800 and ms grows by 600.
            if (t != null && token.startMs <= t[1] + MERGE_GAP_MS) {
                // Continuous with the speaker's last turn: extend it without
                // counting the overlap twice.
                val t0 = max(token.startMs, t[1])
                // A token ending inside the last turn adds nothing.
                if (token.endMs > t0) { s.ms += token.endMs - t0; t[1] = token.endMs }
            } else {
                s.spans.add(intArrayOf(token.startMs, token.endMs))
                s.ms += token.endMs - token.startMs
            }
            // Energy and sample counts accumulate, so the level is averaged over all measured
            // audio rather than taken from the latest token.
            audio?.power(token.startMs, token.endMs)?.let { (p, n) ->
                s.power += p
                s.samples += n
                s.updateLevel()
            }
        }
        kept = null
    }

    /** The speakers that are being typed; null when filtering is off or no
        speaker is known yet. */
    val keptSpeakers: Set<String>?
        get() = when {
            // Null makes keeps() type everything.
            !enabled || speakers.isEmpty() -> null
            else -> kept ?: pick(speakers.values, matchVoice).also { kept = it }
        }

    /** Whether tokens of [speaker] are typed; unattributed tokens always are. */
    fun keeps(speaker: String?) = keptSpeakers?.let { speaker == null || speaker in it } ?: true

    /**
     * Each returned speaker is marked as scoring and is not offered again until setScore is called
     * for it.
     */
    fun takeForScoring(settling: Boolean): List<Pair<Speaker, ShortArray>> {
        val audio = audio ?: return emptyList()
        if (!enabled || !matchVoice) return emptyList()
        return speakers.values
            .filter { !it.scoring && it.scoredMs < SCORE_MAX_MS
                && it.ms >= (if (settling) SETTLE_MIN_MS else SCORE_MIN_MS)
                && (it.score == null || it.ms >= it.scoredMs + RESCORE_STEP_MS
                    || settling && it.ms > it.scoredMs) }
            .mapNotNull { s -> audio.speech(s.spans, SCORE_MAX_MS)?.let { s.scoring = true; s to it } }
    }

    fun setScore(speaker: Speaker, score: Float?, ms: Int) {
        speaker.scoring = false
        // Taking the max means a late, older result cannot lower scoredMs.
        speaker.scoredMs = max(speaker.scoredMs, ms)
        // A null score keeps any earlier score.
        if (score != null) speaker.score = score
        // A new score may change what is kept.
        kept = null
    }

    /** The final text of the kept speakers only. */
    val finalText: String
        get() = finalTokens.filter { keeps(it.speaker) }.joinToString("") { it.text }

    fun describe() = speakers.values.joinToString("; ") { s ->
        "speaker ${s.id}: ${s.tokens} tokens, %.1f s, ${s.levelDb?.let { "%.0f dB".format(it) } ?: "no level"}".format(s.ms / 1000.0)
            .let { line -> s.score?.let { line + ", voice %.2f".format(it) } ?: line }
            .let { line -> if (keeps(s.id)) "$line (typed)" else line }
    }

    companion object {
        /** Tokens this close after a speaker's last turn extend that turn. */
        private const val MERGE_GAP_MS = 300
        /** Speakers with fewer tokens only count when nobody has more. */
        private const val MIN_TOKENS = 2
        /** Speech needed before a speaker is scored, and the most that is scored. */
        const val SCORE_MIN_MS = 1500
        /**
         * Once scoredMs reaches this, the speaker is never scored again.
         */
        const val SCORE_MAX_MS = 8000
        /** Speech needed before a speaker is scored while settling. */
        const val SETTLE_MIN_MS = 1000
        /** New speech needed before a scored speaker is scored again. */
        const val RESCORE_STEP_MS = 1000
        /** A voice score at or above this keeps the speaker outright. */
        const val ACCEPT = 0.6f
        /** A voice score below this drops the speaker. */
        const val REJECT = 0.35f
        /** Levels within this many dB of the loudest count as tied. */
        private const val TIE_DB = 2.0

        /** Speakers accepted by voice are kept; otherwise the loudest of the
            speakers not rejected by voice is, ties going to the one with the
            most tokens. */
        fun pick(speakers: Collection<Speaker>, matchVoice: Boolean): Set<String> {
            if (matchVoice) {
                // Every accepted speaker is kept, which skips the loudness comparison.
                val due = speakers.filter { it.score != null && it.score!! >= ACCEPT }
                if (due.isNotEmpty()) return due.mapTo(mutableSetOf()) { it.id }
            }
            // Unscored speakers stay in the running.
            val all = if (matchVoice) speakers.filter { it.score == null || it.score!! >= REJECT }
                      else speakers.toList()
            // With every speaker rejected, nothing attributed is typed. Tokens without a speaker
            // still are.
            if (all.isEmpty()) return emptySet()
            // Prefer speakers with at least MIN_TOKENS tokens.
            val pool = all.filter { it.tokens >= MIN_TOKENS }.ifEmpty { all }
            val levelled = pool.filter { it.levelDb != null }
            // With no levels, ties go to the first speaker heard.
            if (levelled.isEmpty()) return setOf(pool.maxBy { it.tokens }.id)
            val loudest = levelled.maxOf { it.levelDb!! }
            // Example: with the loudest at -20 dB, a speaker at -21.5 dB is tied and one at -23 dB
            // is not.
            val top = levelled.filter { it.levelDb!! >= loudest - TIE_DB }
            return setOf(top.maxBy { it.tokens }.id)
        }
    }
}
