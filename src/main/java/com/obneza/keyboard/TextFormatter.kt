package com.obneza.keyboard

/**
 * Shapes dictated text for the field it lands in.
 *
 * A dictation is usually a fragment inserted into a field that already holds the user's own text,
 * so casing and terminal punctuation are adjusted to the surrounding text. On structured fields
 * (email, login, URL) spoken punctuation words are turned into symbols and spaces are removed.
 *
 * Pure and Android-free: it takes the raw transcript and a [DictationTarget] and returns the text to
 * commit.
 */
object TextFormatter {

    private const val SENTENCE_END = ".!?"

    private const val TLDS = "com|org|net|edu|gov|io|co|uk|de|fr|eu|app|dev"

    private val spokenDot = Regex("\\s+dot\\s+($TLDS)\\b", RegexOption.IGNORE_CASE)
    private val spacedDot = Regex("\\.\\s+($TLDS)\\b", RegexOption.IGNORE_CASE)
    private val urlLike = Regex(
        "^(https?://|www\\.)|\\w\\.($TLDS)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val spokenSlash = Regex("\\s*\\b(forward\\s+)?slash\\b\\s*", RegexOption.IGNORE_CASE)
    private val spokenDash = Regex("\\s*\\b(dash|hyphen)\\b\\s*", RegexOption.IGNORE_CASE)
    private val spokenColon = Regex("\\s*\\bcolon\\b\\s*", RegexOption.IGNORE_CASE)
    private val spokenAt = Regex("\\s+at\\s+", RegexOption.IGNORE_CASE)
    private val spokenDotAnywhere = Regex("\\s+dot\\s+", RegexOption.IGNORE_CASE)
    private val whitespace = Regex("\\s+")

    /**
     * Shape [input] for [target]. Email, login and URL fields are normalized; everything else is
     * returned with only spoken domains joined.
     */
    fun format(input: String, target: DictationTarget): String {
        var text = joinDomains(input)
        when {
            target.isEmailField || target.isLoginField -> {
                // Turn spoken "at"/"dot" into symbols and drop all spaces; lowercase anything email-like
                text = text
                    .replace(spokenAt, "@")
                    .replace(spokenDotAnywhere, ".")
                    .replace(whitespace, "")
                if (target.isEmailField || '@' in text) {
                    text = text.lowercase()
                }
            }

            target.isUrlField -> {
                // Only rewrite text that looks like an address, so plain web searches stay as spoken
                if (urlLike.containsMatchIn(text)) {
                    text = text
                        .replace(spokenSlash, "/")
                        .replace(spokenDash, "-")
                        .replace(spokenColon, ":")
                        .replace(whitespace, "")
                        .lowercase()
                }
            }

            else -> return text
        }
        return text.trimEnd()
    }

    /**
     * Remove characters outside what a number, phone or date/time field can hold.
     *
     * Only digits and the separators allowed for the field's input class are kept; words are never
     * converted to digits. Leading and trailing spaces are trimmed, so a value with nothing usable
     * left comes back empty.
     */
    fun keepNumberCharacters(text: String, inputClass: Int): String {
        val symbols = when (inputClass) {
            0x03 -> "+*#()-" // phone
            0x04 -> "/:-. " // date/time
            else -> ".,-" // number
        }
        return buildString {
            for (c in text) {
                if (c.isDigit() || c in symbols) {
                    append(c)
                }
            }
        }.trim()
    }

    /**
     * The result of fitting a freshly dictated fragment to the text around the cursor.
     * [deleteAfter] is how many characters to delete forward after the cursor when committing.
     */
    data class Fit(val text: String, val deleteAfter: Int = 0)

    /**
     * Fit a fresh dictation to the text on either side of the insertion point.
     *
     * - If the text before the cursor is empty, ends a line or ends a sentence, the fragment's first
     *   letter is capitalized; otherwise [lowerFirstWord] may lower it.
     * - If the text after the cursor starts with sentence-ending punctuation and the fragment ends with
     *   one too, the character after the cursor is deleted via [Fit.deleteAfter].
     * - A single trailing period is dropped when the text after the cursor starts with `,`, `;` or `:`,
     *   or when it continues (after any spaces) with a lower-case letter or a digit.
     */
    fun fitToCursor(text: String, before: String, after: String): Fit {
        if (text.isEmpty()) return Fit(text)
        var out = text

        val sentenceStart = before.trimEnd(' ').let {
            it.isEmpty() || it.last() == '\n' || it.last() in SENTENCE_END
        }
        if (sentenceStart) {
            if (out.isNotEmpty()) out = out[0].uppercaseChar() + out.substring(1)
        } else {
            out = lowerFirstWord(out)
        }

        val openerChar = after.firstOrNull()
        val firstVisible = after.trimStart().firstOrNull()
        val sentenceEnd = out.endsWith('.') && !out.endsWith("..")
        if (openerChar != null && openerChar in ".?!" && out.last() in ".?!") {
            return Fit(out, 1)
        }
        if (openerChar != null && openerChar in ",;:" && sentenceEnd) {
            return Fit(out.dropLast(1))
        }
        if (firstVisible != null && (firstVisible.isLowerCase() || firstVisible.isDigit()) && sentenceEnd) {
            return Fit(out.dropLast(1))
        }
        return Fit(out)
    }

    /**
     * Lower the dictation's first letter when it is inserted mid-sentence.
     *
     * The word is the text's first whitespace-delimited token. Tokens without letters, some marker
     * tokens, and tokens whose second letter is upper-case (camelCase, acronyms) are left unchanged.
     */
    private fun lowerFirstWord(text: String): String {
        val token = text.takeWhile { !it.isWhitespace() }
        val letters = token.filter { it.isLetter() }
        if (letters.isEmpty() || token == "I" || token.startsWith("I'") || token.startsWith("I’")) return text
        // A second upper-case letter marks a deliberate spelling such as camelCase or an acronym
        if (letters.length > 1 && letters[1].isUpperCase()) return text
        if (text.isEmpty()) return text
        return text[0].lowercaseChar() + text.substring(1)
    }

    /**
     * Join a spoken-out domain into one token, lowercasing the matched part after the dot.
     */
    fun joinDomains(input: String): String {
        val joined = spokenDot.replace(input) { ".${it.groupValues[1].lowercase()}" }
        return spacedDot.replace(joined) { ".${it.groupValues[1].lowercase()}" }
    }

    /**
     * Context line describing the target field, or null when nothing is known about it.
     */
    fun contextFor(target: DictationTarget): String? {
        return when {
            target.isUrlField -> "The user is dictating into " + target.appName + "'s address bar. " +
                "It is usually a website address such as example.com or mystore.example (lowercase, " +
                "no spaces), or a short web search."

            target.isEmailField -> "The user is dictating an email address into ${target.appName}."

            target.isLoginField -> "The user is dictating a username or email address into a login field in ${target.appName}."

            target.appName.isNotEmpty() -> "The user is typing into ${target.appName}."

            else -> null
        }
    }
}
