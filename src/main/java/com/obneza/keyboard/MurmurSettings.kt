package com.obneza.keyboard

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/** Small synchronous preferences wrapper. */
class MurmurSettings(context: Context) {
    private val prefs = context.getSharedPreferences("murmur", Context.MODE_PRIVATE)

    data class Snapshot(
        val model: String,
        val languageHints: List<String>,
        val contextTerms: List<String>,
        val contextText: String,
        val ignoreOtherVoices: Boolean = true,
        val voicePrint: FloatArray? = null,
    )

    fun snapshot(target: DictationTarget = DictationTarget.UNKNOWN): Snapshot {
        val terms = (contextTerms + replacements.map { it.text.trim() })
            .filter { it.isNotEmpty() }
            .distinct()
        return Snapshot(
            model = MODEL,
            languageHints = languageHints,
            contextTerms = terms,
            contextText = TextFormatter.contextFor(target).orEmpty(),
            ignoreOtherVoices = ignoreOtherVoices,
            voicePrint = voicePrint.takeIf { ignoreOtherVoices },
        )
    }

    /**
     * Your enrolled voice, stored with the name of the model that produced it.
     * A vector from another model, or an empty one, reads as null ("not enrolled").
     */
    var voicePrint: FloatArray?
        get() {
            val stored = prefs.getString("voice_print", null) ?: return null
            val parts = stored.split('|', limit = 2)
            if (parts.size != 2 || parts[0] != VoicePrint.VERSION) return null
            return parts[1].split(',').mapNotNull { it.toFloatOrNull() }
                .toFloatArray().takeIf { it.isNotEmpty() }
        }
        set(value) {
            prefs.edit()
                .apply {
                    if (value == null) remove("voice_print")
                    else putString("voice_print", VoicePrint.VERSION + "|" + value.joinToString(","))
                }
                .apply()
        }

    /** Ignore speech that doesn't match the enrolled voice. */
    var ignoreOtherVoices: Boolean
        get() = prefs.getBoolean("ignore_other_voices", true)
        set(value) = prefs.edit().putBoolean("ignore_other_voices", value).apply()

    /** Spoken-language hints, limited to known speech languages. */
    var languageHints: List<String>
        get() = split(prefs.getString("language_hints", "")!!, ',', ' ', ';')
            .map { it.lowercase(Locale.ROOT) }
            .filter { it in SpeechLanguages.ALL }
        set(value) = prefs.edit()
            .putString("language_hints", value.joinToString(", "))
            .apply()

    /** Custom vocabulary terms, one per line. */
    var contextTerms: List<String>
        get() = split(prefs.getString("context_terms", "")!!, '\n')
        set(value) = prefs.edit()
            .putString("context_terms", value.joinToString("\n"))
            .apply()

    fun addCustomWord(word: String) {
        val clean = word.trim()
        if (clean.isEmpty() || contextTerms.any { it.equals(clean, ignoreCase = true) }) return
        contextTerms = contextTerms + clean
    }

    /** Add a space after committed text. On by default. */
    var addTrailingSpace: Boolean
        get() = prefs.getBoolean("trailing_space", true)
        set(value) = prefs.edit().putBoolean("trailing_space", value).apply()

    /**
     * Notes [word] as pending and returns false; when it is already pending,
     * it is removed from the pending list, learned, and true is returned.
     * The pending list keeps at most 200 words.
     */
    fun notePendingWord(word: String): Boolean {
        val key = word.lowercase(Locale.ROOT)
        val pending = prefs.getStringSet("pending_words", emptySet())!!
        if (key !in pending) {
            prefs.edit().putStringSet("pending_words", (pending + key).toList().takeLast(200).toSet()).apply()
            return false
        }
        prefs.edit().putStringSet("pending_words", pending - key).apply()
        learnWord(word)
        return true
    }

    /** Whether the keyboard may remember what you type. */
    var rememberTyping: Boolean
        get() = prefs.getBoolean("remember_typing", true)
        set(value) = prefs.edit().putBoolean("remember_typing", value).apply()

    /** Remembered email addresses, newest first. */
    val rememberedEmails: List<String>
        get() = prefs.getString("remembered_emails", "")!!.split('\n').filter { it.isNotBlank() }

    fun rememberEmail(email: String) {
        val next = (listOf(email) + rememberedEmails.filter { !it.equals(email, ignoreCase = true) })
            .take(MAX_EMAILS)
        prefs.edit().putString("remembered_emails", next.joinToString("\n")).apply()
    }

    fun forgetEmail(email: String) {
        val next = rememberedEmails.filter { !it.equals(email, ignoreCase = true) }
        prefs.edit().putString("remembered_emails", next.joinToString("\n")).apply()
    }

    /** Recently used emojis, newest first. */
    val recentEmojis: List<String>
        get() = prefs.getString("recent_emojis", "")!!.split('\n').filter { it.isNotEmpty() }

    fun useEmoji(emoji: String) {
        val next = (listOf(emoji) + recentEmojis.filterNot { it == emoji }).take(MAX_RECENT_EMOJIS)
        prefs.edit().putString("recent_emojis", next.joinToString("\n")).apply()
    }

    /** Learned words, stored lowercase; cleared by [forgetRemembered]. */
    var learnedWords: Set<String>
        get() = prefs.getStringSet("learned_words", emptySet())!!.toSet()
        set(value) = prefs.edit().putStringSet("learned_words", value).apply()

    fun learnWord(word: String) {
        learnedWords = learnedWords + word.lowercase(Locale.ROOT)
    }

    fun forgetLearnedWord(word: String) {
        learnedWords = learnedWords - word.lowercase(Locale.ROOT)
    }

    fun forgetRemembered() {
        prefs.edit()
            .remove("remembered_emails")
            .remove("pending_words")
            .remove("learned_words")
            .apply()
    }

    /** Local rewrite pass over dictated text, on by default. */
    var aiCleanup: Boolean
        get() = prefs.getBoolean("ai_cleanup", true)
        set(value) = prefs.edit().putBoolean("ai_cleanup", value).apply()

    /** Cleanup tone; falls back to Casual when unset or unknown. */
    var cleanupTone: String
        get() = prefs.getString("cleanup_tone", null)?.takeIf { it in AiCleanup.TONES } ?: AiCleanup.DEFAULT_TONE
        set(value) = prefs.edit().putString("cleanup_tone", value).apply()

    /** Explicit opt-in for preserving profanity in otherwise cleaned speech. */
    var allowCursing: Boolean
        get() = prefs.getBoolean("allow_cursing", false)
        set(value) = prefs.edit().putBoolean("allow_cursing", value).apply()

    /** Floating microphone overlay; off by default. */
    var floatingMic: Boolean
        get() = prefs.getBoolean("floating_mic", false)
        set(value) = prefs.edit().putBoolean("floating_mic", value).apply()

    /** Whether notification permission was already requested. */
    var notificationsRequested: Boolean
        get() = prefs.getBoolean("notifications_requested", false)
        set(value) = prefs.edit().putBoolean("notifications_requested", value).apply()

    /** Whether microphone permission was already requested. */
    var micPermissionRequested: Boolean
        get() = prefs.getBoolean("mic_requested", false)
        set(value) = prefs.edit().putBoolean("mic_requested", value).apply()

    /** Automatically finish dictation. */
    var autoStop: Boolean
        get() = prefs.getBoolean("auto_stop", true)
        set(value) = prefs.edit().putBoolean("auto_stop", value).apply()

    /** Translation target; empty when unset or not a supported language. */
    var translateTo: String
        get() = prefs.getString("translate_to", "")!!
            .takeIf { it in TRANSLATE_LANGUAGES }
            ?: ""
        set(value) = prefs.edit().putString("translate_to", value).apply()

    /** Say-this-get-that shortcuts. */
    var replacements: List<Snippet>
        get() = Snippets.fromJson(prefs.getString("replacements", null))
        set(value) = prefs.edit().putString("replacements", Snippets.toJson(value)).apply()

    /** Reusable texts named by the user. */
    var snippets: List<Snippet>
        get() = Snippets.fromJson(prefs.getString("snippets", null))
        set(value) = prefs.edit().putString("snippets", Snippets.toJson(value)).apply()

    /** Pause music while listening. */
    var pauseMedia: Boolean
        get() = prefs.getBoolean("pause_media", true)
        set(value) = prefs.edit().putBoolean("pause_media", value).apply()

    /**
     * The haptic intensity, 0–100 percent.
     *
     * When no percentage is stored yet, an older four-step `vibration_level`
     * or the `vibrate_keys` toggle is read instead.
     */
    var vibrationPercent: Int
        get() = when {
            // Current percentage scale.
            prefs.contains("vibration_percent") ->
                prefs.getInt("vibration_percent", DEFAULT_VIBRATION).coerceIn(0, 100)

            // The four-step scale it replaced.
            prefs.contains("vibration_level") -> listOf(0, 30, 60, 100)[prefs.getInt("vibration_level", 1).coerceIn(0, 3)]

            // The buzz toggle it replaced before that.
            prefs.getBoolean("vibrate_keys", true) -> DEFAULT_VIBRATION
            else -> 0
        }
        set(value) = prefs.edit().putInt("vibration_percent", value.coerceIn(0, 100)).apply()

    /** Keep a history of copied clips. */
    var clipboardHistory: Boolean
        get() = prefs.getBoolean("clipboard_history", true)
        set(value) = prefs.edit().putBoolean("clipboard_history", value).apply()

    companion object {
        const val MODEL = "stt-rt-v3"

        /** Languages offered as translation targets. */
        val TRANSLATE_LANGUAGES = listOf(
            "English",
            "Spanish", "French", "German", "Italian", "Portuguese",
            "Dutch", "Polish", "Turkish", "Russian", "Ukrainian",
            "Bosnian", "Croatian", "Serbian", "Arabic", "Hindi",
            "Chinese (Simplified)", "Japanese", "Korean", "Vietnamese",
        )
        const val MIN_KEY_HEIGHT = 60
        const val MAX_KEY_HEIGHT = 140
        /** One slider detent. */
        const val KEY_HEIGHT_STEP = 5
        /** Default buzz strength. */
        const val DEFAULT_VIBRATION = 30
        private const val MAX_EMAILS = 8
        private const val MAX_RECENT_EMOJIS = 32

        /** Splits on [separators], trims, drops empty parts and duplicates. */
        fun split(text: String, vararg separators: Char) = text
            .split(*separators)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    /** Key height in percent, clamped to [MIN_KEY_HEIGHT]–[MAX_KEY_HEIGHT]. */
    var keyHeightPercent: Int
        get() = prefs.getInt("key_height", 100).coerceIn(MIN_KEY_HEIGHT, MAX_KEY_HEIGHT)
        set(value) = prefs.edit().putInt("key_height", value.coerceIn(MIN_KEY_HEIGHT, MAX_KEY_HEIGHT)).apply()

    /** Spoken keywords insert symbols. On by default. */
    var voiceCommands: Boolean
        get() = prefs.getBoolean("voice_commands", true)
        set(value) = prefs.edit().putBoolean("voice_commands", value).apply()

    /** Auto-correct misspellings. On by default. */
    var autoCorrect: Boolean
        get() = prefs.getBoolean("auto_correct", true)
        set(value) = prefs.edit().putBoolean("auto_correct", value).apply()
}
