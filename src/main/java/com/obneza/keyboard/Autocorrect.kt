package com.obneza.keyboard

import java.util.Locale
import kotlin.math.ln
import kotlin.math.min

/**
 * Dictionary-based typo correction and completion for the keyboard.
 * A frequency-ordered word list plus a fuzzy matcher:
 *  - correction: damerau-ish weighted edit distance (adjacent-key substitutions are cheap,
 *    score = edit cost + a small frequency prior so common words win ties)
 *  - completion: prefix matches ranked by word frequency
 *
 * Misspellings within the edit budget are corrected, and learned words are never
 * "corrected" away.
 */
class Autocorrect(entries: List<Pair<String, Long>>) {

    private class Entry(val word: String, val lower: String, val rank: Int)

    private val byLower = HashMap<String, Entry>()
    private val byLetters = HashMap<String, Entry>() // punctuation-stripped lower -> entry
    private val byFirstLetter = HashMap<Char, MutableList<Entry>>()
    private val sorted: List<Entry> // sorted by lower, for prefix ranges
    private val learned = HashSet<String>()
    // lower -> first-seen display case; learned words get completion (never correction)
    private val learnedDisplay = HashMap<String, String>()

    init {
        /**
         * Rank is the position by descending frequency, so 0 is the most common word. Because the
         * maps use putIfAbsent, the most frequent spelling wins when lowercase forms collide.
         */
        val byFreq = entries.sortedByDescending { it.second }
            .mapIndexed { i, (w, _) -> add(w, i) }
        /**
         * Sorting by lowercase keeps every word sharing a prefix in one contiguous run for
         * lowerBound.
         */
        sorted = byFreq.sortedBy { it.lower }
    }

    private fun add(word: String, rank: Int): Entry {
        val e = Entry(word, word.lowercase(), rank)
        byLower.putIfAbsent(e.lower, e)
        val stripped = e.lower.filter(Char::isLetter)
        // An entry is stored only when stripping changes the word, so "youre" can find "you're".
        if (stripped != e.lower) byLetters.putIfAbsent(stripped, e)
        e.lower.firstOrNull()?.let { byFirstLetter.getOrPut(it) { mutableListOf() } += e }
        return e
    }

    /** Protect words — they can be completed but never "corrected". */
    fun learn(words: Collection<String>) {
        // Entries containing spaces are dropped. The key is lowercased, and the first display
        // casing seen is kept.
        words.map { it.trim() }
            .filter { it.isNotEmpty() && ' ' !in it }
            .forEach {
                learned.add(it.lowercase())
                learnedDisplay.putIfAbsent(it.lowercase(), it)
            }
    }

    /** Replace the learned vocabulary set. */
    fun resetLearned(words: Collection<String>) {
        learned.clear()
        learnedDisplay.clear()
        learn(words)
    }

    fun isKnown(word: String): Boolean {
        val l = word.lowercase()
        return l in byLower || l in learned
    }

    /** A confident single replacement for a completed word, or null. Casing is matched. */
    fun correction(typed: String): String? {
        // The length cap bounds edit-distance work. Words containing digits are never touched.
        if (typed.isEmpty() || typed.length > 30 || typed.any(Char::isDigit)) return null
        val lower = typed.lowercase()
        if (lower in learned) return null

        byLower[lower]?.let { entry ->
            // casing fix for real words: "i" -> "I"
            if (entry.word != lower && entry.word[0].isUpperCase() && typed == lower) return entry.word
            // rare-but-real words are protected from correction — only clear
            // domination (one candidate can win) gets through; tail-word vs 1-cost twins never do
            if (entry.rank >= RARE_RANK) {
                // the word itself looks deliberate (mixed-case tail) -> never "correct" it
                if (typed.drop(1).any(Char::isUpperCase)) return null
                val top = nearestEntries(lower, 1.0, 1).firstOrNull() ?: return null
                // A rare word is replaced only by a neighbor more than 50 times as frequent. For
                // entry rank 30000, the neighbor must rank below 600.
                return if (top.rank * 50 < entry.rank) matchCase(top.word, typed) else null
            }
            return null
        }
        // apostrophe slips: "youre" -> "you're"
        byLetters[lower.filter(Char::isLetter)]?.let { return matchCase(it.word, typed) }

        // mixed-case tails are usually deliberate names (iPhone) — do not second-guess
        if (typed.drop(1).any(Char::isUpperCase)) return null
        val top = nearestEntries(lower, maxCost(lower.length), 1).firstOrNull() ?: return null
        return matchCase(top.word, typed)
    }

    /** Up to [limit] display suggestions: corrections of the word being typed + prefix completions. */
    fun suggestions(typed: String, limit: Int = 3): List<String> {
        if (typed.isEmpty() || typed.any(Char::isDigit)) return emptyList()
        val lower = typed.lowercase()
        // The set keeps insertion order, so corrections come first, and it drops repeats.
        val out = LinkedHashSet<String>()

        correction(typed)?.let { out += it }
        if (isKnown(typed)) out += typed

        // learned-word completions before dictionary ones, in alphabetical order
        if (lower.length >= 2) {
            learnedDisplay.entries
                .filter { it.key.startsWith(lower) && it.key != lower }
                .associate { it.key to it.value }.values.sorted()
                .take(limit).forEach { out += matchCase(it, typed) }
        }

        val completions = mutableListOf<Entry>()
        var i = lowerBound(lower)
        // The scan stops at 4000 matches to bound work on short prefixes.
        while (i < sorted.size && sorted[i].lower.startsWith(lower) && completions.size < 4000) {
            if (sorted[i].lower != lower) completions += sorted[i]
            i++
        }
        completions.sortedBy { it.rank }.take(limit).forEach { out += matchCase(it.word, typed) }

        if (out.size < limit && lower.length >= 3) {
            nearest(lower, maxCost(lower.length) + 0.5, limit).forEach { out += matchCase(it, typed) }
        }
        return out.toList().take(limit)
    }

    private fun lowerBound(prefix: String): Int {
        var lo = 0; var hi = sorted.size
        // Using ushr keeps the midpoint correct even if lo + hi overflows Int.
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (sorted[mid].lower < prefix) lo = mid + 1 else hi = mid }
        return lo
    }

    private fun nearest(lower: String, maxCost: Double, limit: Int): List<String> =
        nearestEntries(lower, maxCost, limit).map { it.word }

    private fun nearestEntries(lower: String, maxCost: Double, limit: Int): List<Entry> {
        if (maxCost <= 0) return emptyList()
        // first letter may be a typo — search buckets of first letter, its key neighbors
        // and the second letter (swapped start)
        val first = lower[0]
        val firsts = (listOf(first) + (NEIGHBORS[first].orEmpty()).toList() + listOfNotNull(lower.getOrNull(1)))
            .distinct()
        val hits = mutableListOf<Pair<Entry, Double>>()
        for (f in firsts) {
            for (e in byFirstLetter[f] ?: continue) {
                // Lengths differing by more than 2 are skipped before running the costly distance.
                if (kotlin.math.abs(e.lower.length - lower.length) > 2) continue
                val c = editCost(lower, e.lower, maxCost)
                // The frequency prior grows with rank. Rank 0 adds about 0.055 and rank 20000 adds
                // about 0.79, so the more common word wins a near tie.
                if (c <= maxCost && e.lower != lower) hits += e to (c + PRIOR * ln(e.rank + 2.0))
            }
        }
        // Duplicate dictionary words keep only their best-scoring entry.
        return hits.sortedBy { it.second }.map { it.first }.distinctBy { it.word }.take(limit)
    }

    // match the typed word's casing onto a fix: "HELLI" -> "HELLO", "Helli" -> "Hello"
    private fun matchCase(word: String, typed: String): String = when {
        // A single capital such as "I" counts as capitalized, not all-caps. Non-letters are
        // ignored in the all-caps test.
        typed.length > 1 && typed.all { !it.isLetter() || it.isUpperCase() } -> word.uppercase()
        typed[0].isUpperCase() && word.isNotEmpty() -> word[0].uppercaseChar() + word.substring(1)
        else -> word
    }

    private fun maxCost(len: Int) = when {
        // Words of 1–2 letters get budget 0, and nearestEntries then returns nothing.
        len <= 2 -> 0.0
        len <= 4 -> 1.0
        len <= 7 -> 1.5
        else -> 2.0
    }

    companion object {
        private const val PRIOR = 0.08
        // dictionary words ranked at or beyond this may still be corrected to a far more frequent neighbor
        private const val RARE_RANK = 20_000

        // QWERTY neighbor keys per letter: substituting a neighbor costs 0.6 instead of 1.0
        private val NEIGHBORS: Map<Char, String> = run {
            val rows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
            buildMap {
                rows.forEachIndexed { r, row ->
                    row.forEachIndexed { c, ch ->
                        val sb = StringBuilder()
                        if (c > 0) sb.append(row[c - 1])
                        if (c < row.length - 1) sb.append(row[c + 1])
                        listOf(-1, 1).forEach { dr ->
                            val nr = rows.getOrNull(r + dr) ?: return@forEach
                            // Lower rows sit shifted right, so the row above offers keys c and c+1
                            // and the row below offers keys c-1 and c. For example, 's' gets
                            // "adwezx".
                            val base = if (dr < 0) c else c - 1
                            listOf(base, base + 1).forEach { x -> nr.getOrNull(x)?.let { sb.append(it) } }
                        }
                        put(ch, sb.toString())
                    }
                }
            }
        }

        /** Weighted Damerau-Levenshtein (with adjacent-transposition cost). Stops early past cutoff. */
        fun editCost(a: String, b: String, cutoff: Double): Double {
            val m = a.length; val n = b.length
            var prev2 = DoubleArray(n + 1)
            var prev = DoubleArray(n + 1) { it.toDouble() }
            var cur = DoubleArray(n + 1)
            for (i in 1..m) {
                cur[0] = i.toDouble()
                var best = i.toDouble()
                for (j in 1..n) {
                    val keyHit = a[i - 1] == b[j - 1] || run {
                        val near = NEIGHBORS[a[i - 1]]
                        near != null && b[j - 1] in near
                    }
                    val sub = if (a[i - 1] == b[j - 1]) 0.0 else if (keyHit) 0.6 else 1.0
                    // Dropping a repeated letter costs 0.5, so "helllo" reaches "hello" for 0.5.
                    val delCost = if (i >= 2 && a[i - 2] == a[i - 1]) 0.5 else 1.0
                    val insCost = if (j >= 2 && b[j - 2] == b[j - 1]) 0.5 else 1.0
                    var d = min(min(prev[j] + delCost, cur[j - 1] + insCost), prev[j - 1] + sub)
                    // Swapped adjacent letters cost 0.6, less than the 2.0 of two substitutions.
                    if (i >= 2 && j >= 2 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                        d = min(d, prev2[j - 2] + 0.6) // transposition
                    }
                    cur[j] = d
                    if (d < best) best = d
                }
                // Once every cell in the row exceeds the cutoff, this returns MAX_VALUE, so
                // callers must test with `<=` and not use the value as a real distance.
                if (best > cutoff) return Double.MAX_VALUE
                val tmp = prev2; prev2 = prev; prev = cur; cur = tmp
            }
            return prev[n]
        }
    }
}
