package com.obneza.keyboard

/**
 * Pure text-editing helpers with no Android dependencies.
 */
object TextEdits {

    /** Typing/speaking speeds used by [minutesSaved]. */
    private const val TYPING_WPM = 38.0
    private const val SPEAKING_WPM = 150.0

    /**
     * Start index, in [text], of the last [words] whitespace-delimited words.
     * Words are runs of non-whitespace including any attached punctuation —
     * fine for a segment that is re-typed whole. Trailing whitespace is skipped
     * and is excluded from the returned range.
     */
    fun wordsBackStart(text: CharSequence, words: Int): Int {
        var i = text.length
        repeat(words) {
            // Skip whitespace, then one word. With fewer words than asked this returns 0; "hi
            // there  " with 1 gives 3.
            while (i > 0 && text[i - 1].isWhitespace()) i--
            while (i > 0 && !text[i - 1].isWhitespace()) i--
        }
        return i
    }

    /**
     * If [edited] is [dictated] with exactly one word changed, return that
     * corrected word. Null for no change or a multi-word rewrite, and for a
     * word shorter than two characters or holding anything besides letters,
     * apostrophes and hyphens.
     */
    fun correctedWord(dictated: String, edited: String): String? {
        val dict = words(dictated)
        val edit = words(edited)
        if (dict.size != edit.size || dict.isEmpty()) return null
        // A change of case alone does not count as a difference.
        val diff = dict.indices.filter { !dict[it].equals(edit[it], ignoreCase = true) }
        if (diff.size != 1) return null
        val word = edit[diff.single()]
        val substantive = word.length >= 2 && word.all { it.isLetter() || it == '\'' || it == '-' }
        return word.takeIf { substantive }
    }

    /** Whitespace-delimited words with surrounding (not internal) punctuation stripped. */
    private fun words(text: String): List<String> = text.split(Regex("\\s+"))
        .map { it.trim { c -> !c.isLetterOrDigit() } }
        .filter { it.isNotEmpty() }

    /**
     * Whole minutes saved by speaking [words] instead of typing them
     * ([TYPING_WPM] → [SPEAKING_WPM]).
     */
    fun minutesSaved(words: Int): Int =
        (words * (1.0 / TYPING_WPM - 1.0 / SPEAKING_WPM)).toInt()
}
