package com.obneza.keyboard

/**
 * Detects spoken *editing commands* in a recognized utterance, so the keyboard
 * can act on the text you are filling instead of typing the words:
 *
 *  - **Editing:** "new line", "delete last two words", "select all", …
 *  - **Literal text:** "literally <command>" types the command's words instead of running it.
 *  - **Replace:** "replace X with Y" / "change X to Y" swap a phrase you just typed.
 *  - **Rewrite:** "make it more formal", "translate it into …", and similar.
 *
 * Pure functions over strings (no Android dependencies).
 */
object VoiceCommands {

    /** Whole-utterance commands. Patterns are case-insensitive. */
    private val whole: List<Pair<Regex, (MatchResult) -> VoiceCommand>> = listOf(
        r("(delete|scratch|undo|erase|remove) that") to { _ -> VoiceCommand(CommandKind.DELETE_THAT) },

        r("(delete|erase|remove) (the )?(last |previous )?word|backspace word")
            to { _ -> VoiceCommand(CommandKind.DELETE_WORDS) },

        r("(delete|erase|remove) (the )?(last |previous )?(?<n>\\w+) words")
            to { m -> VoiceCommand(CommandKind.DELETE_WORDS, number(m.groups["n"]!!.value)) },

        r("backspace|(delete|erase) (the )?(last |previous )?(letter|character)")
            to { _ -> VoiceCommand(CommandKind.BACKSPACE) },

        r("new line|next line") to { _ -> VoiceCommand(CommandKind.NEW_LINE) },
        r("new paragraph") to { _ -> VoiceCommand(CommandKind.NEW_PARAGRAPH) },
        // "enter", or "send [it|that|message]" spoken by itself.
        r("(press |hit )?enter|send( it| that| message)?") to { _ -> VoiceCommand(CommandKind.ENTER) },

        r("select all|select everything") to { _ -> VoiceCommand(CommandKind.SELECT_ALL) },
        r("undo") to { _ -> VoiceCommand(CommandKind.UNDO) },
        r("redo") to { _ -> VoiceCommand(CommandKind.REDO) },
        // Only a standalone "copy [that|this|it]" matches, so longer sentences like
        // "copy the report" pass through.
        r("copy( that| this| it)?") to { _ -> VoiceCommand(CommandKind.COPY) },
        r("cut( that| this| it)?") to { _ -> VoiceCommand(CommandKind.CUT) },
        r("paste( that| this| it)?") to { _ -> VoiceCommand(CommandKind.PASTE) },
        r("(clear|delete|erase) (all|everything)") to { _ -> VoiceCommand(CommandKind.CLEAR_ALL) },
    )

    /** The command spoken as the whole utterance, or null if there is none. */
    fun matchWhole(text: String): VoiceCommand? {
        val s = normalize(text)
        if (s.isEmpty() || s.length > 40) return null
        for ((regex, build) in whole) {
            val m = regex.matchEntire(s) ?: continue
            // A count of 0 (an unrecognized number) means no command.
            return build(m).takeIf { it.count > 0 }
        }
        return null
    }

    /**
     * Leading literal-text cue: "literally <text>". It makes an utterance that would
     * otherwise be treated as a command (e.g. "literally delete that") type those
     * words instead of acting on them.
     *
     * DOT_MATCHES_ALL so a multi-sentence utterance after the cue still matches `.+`.
     */
    private val literalPrefix = Regex(
        "^\\s*literally[\\s,:]+(?<rest>.+)$",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    /** "literally <stuff>": returns `<stuff>` to insert verbatim, or null if this isn't the cue
     *  or `<stuff>` isn't a command. */
    fun literalText(text: String): String? {
        val caught = literalPrefix.matchEntire(text) ?: return null
        val rest = caught.groups["rest"]?.value?.trim() ?: return null
        // The cue only matters when what follows would otherwise be taken as a command.
        return rest.takeIf { matchWhole(it) != null || matchRewrite(it) != null }
    }

    // "replace X with Y" or "change X to Y". The cue must start the utterance or follow
    // a sentence mark or comma, and runs to the end.
    private val replaceCommand = Regex(
        "(?:^|[.!?,;]\\s+)(?<cmd>replace\\s+(?<find>.+?)\\s+with\\s+(?<with>.+))$",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    private val changeCommand = Regex(
        "(?:^|[.!?,;]\\s+)(?<cmd>change\\s+(?<find>.+?)\\s+to\\s+(?<with>.+))$",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    /** If the utterance ends in a replacement command, split it out. Returns the replacement and
     *  the command's lead-in (spoken text before the cue, trimmed — "" when the cue is the whole statement),
     *  so a mixed utterance performs the edit *and* keeps its lead-in. */
    fun matchReplace(text: String): Pair<Replacement, String>? {
        val m = replaceCommand.find(text) ?: changeCommand.find(text) ?: return null
        val find = unquote(m.groups["find"]!!.value).trimEnd(' ', ',', ';', ':', '.', '?', '!').trim()
        var with = unquote(m.groups["with"]!!.value)
        if (with.endsWith('.')) with = with.trimEnd('.', '!', '?').trimEnd()
        if (find.isEmpty() || with.isEmpty()) return null
        val start = m.groups["cmd"]!!.range.first
        return Replacement(find, with) to text.substring(0, start).trimEnd()
    }

    /**
     * Replace the **last** case-insensitive occurrence of [Replacement.find] in [text]
     * with [Replacement.with]:
     *  - **Capitalization** tracks the original: if what it replaces starts with an
     *    uppercase letter, the replacement's first letter is upcased; otherwise it is
     *    downcased unless the replacement matches the keep-case pattern.
     *  - If the replacement ends in terminal punctuation, a matching first character
     *    of the following text is dropped.
     * Returns the new full text and the index where the replacement starts, or null
     * when there's no occurrence to replace.
     */
    fun applyReplace(text: String, r: Replacement): Pair<String, Int>? {
        val pattern = r.find.split(Regex("")).filter { it.isNotEmpty() }.joinToString("") { Regex.escape(it) }
            .takeIf { it.isNotEmpty() } ?: return null
        val m = Regex(pattern, RegexOption.IGNORE_CASE).findAll(text).lastOrNull() ?: return null

        var with = r.with
        if (text[m.range.first].isUpperCase()) {
            if (with.isNotEmpty()) with = with[0].uppercaseChar() + with.substring(1)
        } else if (!Regex("^(?:I\\b|\\S\\p{Lu})").containsMatchIn(with) && with.isNotEmpty()) {
            with = with[0].lowercaseChar() + with.substring(1)
        }

        var rest = text.substring(m.range.last + 1)
        if (with.last() in ".!?" && rest.isNotEmpty() && rest[0] in ".!?") rest = rest.substring(1)

        val head = text.substring(0, m.range.first)
        return (head + with + rest) to m.range.first
    }

    /** Start index of the last [words] words in [text]; whitespace and other marks
     *  after each of those words are included. */
    fun startOfLastWords(text: String, words: Int): Int {
        var i = text.length
        repeat(words) {
            while (i > 0 && text[i - 1].isWhitespace()) i--      // the gap before this word
            while (i > 0 && !(text[i - 1].isWhitespace() || isWordChar(text[i - 1]))) i--  // boundary glyphs
            while (i > 0 && isWordChar(text[i - 1])) i--         // the word itself
        }
        return i
    }

    /** Human summary shown on the command chip. */
    fun describe(c: VoiceCommand): String = when (c.kind) {
        CommandKind.DELETE_THAT -> "Deleted last dictation"
        CommandKind.DELETE_WORDS -> if (c.count == 1) "Deleted last word" else "Deleted last ${c.count} words"
        CommandKind.BACKSPACE -> "Backspace"
        CommandKind.NEW_LINE -> "New line"
        CommandKind.NEW_PARAGRAPH -> "New paragraph"
        CommandKind.ENTER -> "Enter"
        CommandKind.SELECT_ALL -> "Selected all"
        CommandKind.UNDO -> "Undo"
        CommandKind.REDO -> "Redo"
        CommandKind.COPY -> "Copied"
        CommandKind.CUT -> "Cut"
        CommandKind.PASTE -> "Pasted"
        CommandKind.CLEAR_ALL -> "Cleared all"
    }

    private fun unquote(s: String): String = s
        .replace("\"", "").replace("“", "").replace("”", "")
        .trim()
        .trim(' ', ',', ';', '.', '?', '!')
        .trim()

    // Letters, digits, and in-word marks kept on one word (apostrophes, hyphen, underscore).
    private fun isWordChar(c: Char): Boolean =
        c.isLetterOrDigit() || c == '\'' || c == '’' || c == '-' || c == '_'

    private fun r(phrase: String) = Regex("^(?:$phrase)$", RegexOption.IGNORE_CASE)

    /**
     * Whole-utterance commands that **rewrite** the dictation rather than edit the field.
     * Returns the normalized utterance when it is one, else null.
     *
     * Kept conservative — each pattern must *start* with an edit verb and name the text
     * target up front — so ordinary dictation ("turn on the lights", "make it to the
     * meeting") passes through untouched.
     */
    fun matchRewrite(text: String): String? {
        val s = normalize(text)
        if (s.isEmpty() || s.length > 100) return null
        return if (rewrites.any { it.matches(s) }) s else null
    }

    // Optional conversational lead-in.
    private const val PLEASE = "(?:please |can you |could you )?"
    // What a rewrite acts *on*: the whole dictation, named by a pronoun or phrase.
    private const val TARGET = "(?:that|this|it|everything|all of (?:that|this|it)|the whole thing|my (?:message|text|email|reply))"
    private val rewrites = listOf(
        // "rewrite/rephrase/shorten/summarize/proofread/... [that] [<style>]"
        "(?:rewrite|rephrase|reword|shorten|summarize|summarise|simplify|polish|proofread|expand on|expand|tidy up|clean up) $TARGET(?: .+)?",
        // "make it more formal / sound professional / into a list"
        "make $TARGET (?:a bit |a little |slightly |much |way |a lot )?(?:more|less|shorter|longer|simpler|clearer|friendlier|nicer|politer|funnier|better|warmer|firmer|stronger|formal|informal|casual|professional|polite|concise|friendly|confident|persuasive|apologetic|enthusiastic|into|in|sound|a list|bullet points)(?: .+)?",
        // "turn it into a/an ..."
        "turn $TARGET into .+",
        // "put it in an email format" / "format it as bullet points"
        "(?:put|format) $TARGET (?:in|into|as) .+",
        // "translate [it] into <language>"
        "translate (?:$TARGET )?(?:in|into|to) .+",
        // "say/write it in <style>"
        "(?:say|write) $TARGET in .+",
        // "fix the grammar / correct the spelling [of it] / fix typos"
        "(?:fix|correct|check) (?:the )?(?:grammar|spelling|typos|punctuation)(?: (?:in|of) $TARGET)?",
        // "fix that/it"
        "(?:fix|correct) $TARGET",
    ).map { Regex("^$PLEASE(?:$it)$") }

    /** Lowercase, replace matches of both patterns with a space, and trim. */
    private fun normalize(text: String): String = text.lowercase()
        .replace(Regex("\\p{P}+"), " ")
        .replace(Regex("\\s+"), " ").trim()

    private fun number(word: String): Int = when (word) {
        "one", "a" -> 1
        "two" -> 2
        "three" -> 3
        "four" -> 4
        "five" -> 5
        "six" -> 6
        "seven" -> 7
        "eight" -> 8
        "nine" -> 9
        "ten" -> 10
        else -> word.toIntOrNull()?.takeIf { it in 1..20 } ?: 0
    }
}
