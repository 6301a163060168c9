package com.obneza.keyboard

/**
 * Key layouts for the letter, symbol and number pads. Negative codes are special keys:
 * -1 shift, -2 delete, -3 enter, -4 symbols, -5 more symbols, -6 letters.
 */
object KeyLayouts {

    /** Long-press alternates for each base character. */
    private val ALTERNATES = mapOf(
        'a' to "àáâäãåāæ", 'e' to "èéêëēęė", 'i' to "ìíîïīį", 'u' to "ùúûüū",
        'o' to "òóôöõøōœ", 'c' to "çćč", 's' to "ßśš", 'z' to "žźż",
        'r' to "ř", 'l' to "ł", 'n' to "ñń", 't' to "þ", 'd' to "ð", 'y' to "ýÿ", 'g' to "ğ",
        '-' to "–—_", '0' to "°∅", '1' to "¹½⅓¼", '2' to "²⅔", '3' to "³¾",
        '?' to "¿", '!' to "¡", '.' to ",?!'\":;-…@#", ',' to "'\"",
        '"' to "“”«»", '\'' to "‘’", '\$' to "€£¥¢",
        'm' to "/",
    )

    /** The symbol hint shown on each letter key, placed ahead of its alternates. */
    private val SYMBOL_HINTS = mapOf(
        'q' to '%', 'w' to '\\', 'e' to '|', 'r' to '=', 't' to '[',
        'y' to ']', 'u' to '<', 'i' to '>', 'o' to '{', 'p' to '}',
        'a' to '@', 's' to '#', 'd' to '&', 'f' to '*', 'g' to '-',
        'h' to '+', 'j' to '=', 'k' to '(', 'l' to ')', 'z' to '_',
        'x' to '$', 'c' to '"', 'v' to '\'', 'b' to ':', 'n' to ';', 'm' to '?',
    )

    /**
     * Shared by the letter and symbol pads, so every delete key there has the same code, width and
     * icon.
     */
    private val delete = Key("", -2, weight = 1.5f, iconRes = R.drawable.ic_backspace)

    /**
     * Long-press text is the symbol hint followed by the alternates: 'e' gives "|èéêëēęė" and 'q'
     * gives only "%". A character in neither map gets an empty secondary.
     */
    private fun chars(s: String): List<Key> = s.map { c ->
        val label = c.toString()
        val secondary = SYMBOL_HINTS[c]?.toString().orEmpty() + ALTERNATES[c].orEmpty()
        Key(label, c.code, secondary = secondary)
    }
    /**
     * Code 0 is none of the special keys and only takes width, e.g. half a key each side of the
     * home row.
     */
    private fun spacer(weight: Float) = Key("", 0, weight = weight)
    private fun digit(c: Char, secondary: String = "") = Key(c.toString(), c.code, secondary = secondary)

    val LETTERS: List<List<Key>> = listOf(
        chars("1234567890"),
        chars("qwertyuiop"),
        listOf(spacer(0.5f)) + chars("asdfghjkl") + spacer(0.5f),
        listOf(Key("", -1, weight = 1.5f, iconRes = R.drawable.ic_shift)) +
            chars("zxcvbnm") +
            delete,
        bottomRow(Key("?123", -4, weight = 1.5f)),
    )

    /**
     * The -5 key on this page switches to SYMBOLS2.
     */
    val SYMBOLS: List<List<Key>> = listOf(
        chars("1234567890"),
        chars("@#\$_&-+()/"),
        listOf(Key("=\\<", -5, weight = 1.5f)) +
            chars("*\"':;!?") +
            delete,
        bottomRow(Key("ABC", -6, weight = 1.5f)),
    )

    /**
     * Here the left mode key is -4, which leads back to the first symbol page rather than to
     * letters.
     */
    val SYMBOLS2: List<List<Key>> = listOf(
        chars("~`|•√π÷×¶∆"),
        chars("£¢€¥^°={}\\"),
        listOf(Key("?123", -4, weight = 1.5f)) +
            chars("%©®™✓[]") +
            delete,
        bottomRow(Key("ABC", -6, weight = 1.5f)),
    )

    /** Numbers mode — the digit pad with comma, period and minus. */
    val NUMBERS: List<List<Key>> = padRows(digit(',', "'"), digit('.'), digit('-', "+"))

    /** Phone mode — the digit pad with '*', '+' and '-', and dialing characters on the long-press of '*'. */
    val PHONE: List<List<Key>> = padRows(digit('*', "#(),;/N."), digit('+'), digit('-'))

    /** Date/time mode — the digit pad with '/', ':' and '-', and date separators on the long-press. */
    val DATETIME: List<List<Key>> = padRows(digit('/', "-."), digit(':'), digit('-', "."))

    /**
     * Four rows of four keys. The three mode keys fill the top-right and both bottom-left and
     * bottom-right corners. Code 32 is the space character.
     */
    private fun padRows(bottomLeft: Key, bottomRight: Key, topRight: Key): List<List<Key>> = listOf(
        listOf(digit('1'), digit('2'), digit('3'), topRight),
        listOf(digit('4'), digit('5'), digit('6'), Key("", 32)),
        listOf(digit('7'), digit('8'), digit('9'), Key("", -2, weight = 1f, iconRes = R.drawable.ic_backspace)),
        listOf(bottomLeft, digit('0'), bottomRight, Key("", -3, weight = 1f, iconRes = R.drawable.ic_enter)),
    )

    /**
     * The space bar takes weight 5, against 1.5 for the mode and enter keys.
     */
    private fun bottomRow(modeKey: Key): List<Key> = listOf(
        modeKey,
        Key(",", ','.code, secondary = ALTERNATES[','].orEmpty()),
        Key("", 32, weight = 5f),
        Key(".", '.'.code, secondary = ALTERNATES['.'].orEmpty()),
        Key("", -3, weight = 1.5f, iconRes = R.drawable.ic_enter),
    )
}
