/*
 * Ranks dictionary words by how closely a swipe gesture follows the straight-line route through
 * each word's keys. The constructor sorts entries by count and buckets them by first letter.
 * setCustomWords swaps in extra words with rank -1. decode keeps only words whose first and last
 * letters are near the gesture's ends and whose every letter lies near the path. It then compares
 * 50-point resamplings of gesture and word route and adds a log-rank prior, caching routes until
 * the key map changes.
 */
package com.obneza.keyboard

import java.io.InputStream
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max

class SwipeDecoder(entries: List<Pair<String, Long>>) {

    /**
     * letters is the word lowercased with everything outside a to z removed; rank 0 is the most
     * frequent dictionary word and -1 marks a custom word.
     */
    private class Entry(val word: String, val letters: String, val rank: Int)

    private val byFirstLetter = HashMap<Char, MutableList<Entry>>()

    init {
        /**
         * Rank is the position after a stable descending sort by count, so the highest count gets
         * 0 and tied words keep their input order.
         */
        entries.sortedByDescending { it.second }
            .forEachIndexed { rank, (word, _) -> add(word, rank) }
    }

    private fun add(word: String, rank: Int) {
        val letters = word.lowercase().filter { it in 'a'..'z' }
        // Words with no a to z letters at all are never indexed.
        if (letters.isEmpty()) return
        byFirstLetter.getOrPut(letters[0]) { mutableListOf() }
            .add(Entry(word, letters, rank))
    }

    private val customWords = HashSet<String>()

    fun setCustomWords(words: Collection<String>) {
        // Trims, drops blank or multi-word entries and collapses duplicates before comparing with
        // the current set.
        val desired = words.map { it.trim() }.filter { it.isNotEmpty() && ' ' !in it }.toSet()
        if (desired == customWords) return
        // Clears earlier custom entries, found by their negative rank, so repeated calls replace
        // rather than accumulate them.
        byFirstLetter.values.forEach { it.removeAll { e -> e.rank < 0 } }
        customWords.clear()
        customWords += desired
        desired.forEach { add(it, -1) }
    }

    /** @param keys letter → key centre, in the same frame as [path].
     * @param keyWidth width of one key, used as the distance unit. */
    fun decode(path: List<Pt>, keys: Map<Char, Pt>, keyWidth: Float, limit: Int = 3): List<String> {
        // With fewer than two points there is no direction to match, so nothing is suggested.
        if (path.size < 2 || keys.isEmpty()) return emptyList()
        // templates depend on key positions, so a new layout invalidates them
        if (keys != cachedKeys) { templateCache.clear(); cachedKeys = keys }
        val user = resample(path, SAMPLES)
        // The denser resampling is used only by the near-all-letters guard, where gaps between the
        // 50 scoring samples could skip past a key.
        val dense = resample(path, DENSE_SAMPLES)
        val firstLetters = nearKeys(path.first(), keys, keyWidth)
        val lastLetters = nearKeys(path.last(), keys, keyWidth).toSet()
        val scored = mutableListOf<Pair<String, Double>>()
        for (first in firstLetters) {
            for (e in byFirstLetter[first] ?: continue) {
                if (e.letters.last() !in lastLetters) continue
                // shape guard: every letter of the word must lie near some point of the gesture
                if (!passesNearAllLetters(e.letters, dense, keys, keyWidth)) continue
                val template = templateCache.getOrPut(e.letters) {
                    // getValue cannot fail here because the guard already rejected any word with a
                    // letter missing from keys.
                    resample(idealPath(e.letters, keys), SAMPLES).toTypedArray()
                }
                var total = 0.0
                for (i in 0 until SAMPLES) total += dist(user[i], template[i])
                // Custom words clamp to rank 0; rank 0 adds 0.05·ln 2 ≈ 0.035 and rank 998 adds
                // 0.05·ln 1000 ≈ 0.345 at the default weight.
                val prior = PRIOR_WEIGHT * ln(max(e.rank, 0) + 2.0)
                // Mean point distance in key widths plus the prior; lower is better, so 30 px
                // average deviation on 100 px keys at rank 0 scores about 0.335.
                scored.add(e.word to total / SAMPLES / keyWidth + prior)
            }
        }
        // distinct keeps the best-scoring copy of a word entered both from the dictionary and as a
        // custom word.
        return scored.sortedBy { it.second }.map { it.first }.distinct().take(limit)
    }

    private fun nearKeys(p: Pt, keys: Map<Char, Pt>, keyWidth: Float): List<Char> {
        val sorted = keys.entries.sortedBy { dist(p, it.value) }
        // The nearest key is always kept even beyond the radius; others must lie within 1.1 key
        // widths, capped at four.
        return sorted.filterIndexed { i, (_, pos) -> i == 0 || dist(p, pos) < END_RADIUS * keyWidth }
            .take(4).map { it.key }
    }

    private fun passesNearAllLetters(
        letters: String,
        dense: List<Pt>,
        keys: Map<Char, Pt>,
        keyWidth: Float,
    ): Boolean {
        val radius = PASS_RADIUS * keyWidth
        return letters.all { letter ->
            val pos = keys[letter] ?: return@all false
            dense.any { dist(it, pos) < radius }
        }
    }

    private fun idealPath(letters: String, keys: Map<Char, Pt>): List<Pt> =
        letters.map { keys.getValue(it) }.fold(mutableListOf()) { acc, pt ->
            if (acc.lastOrNull() != pt) acc.add(pt)
            acc
        }

    private var cachedKeys: Map<Char, Pt>? = null
    private val templateCache = HashMap<String, Array<Pt>>()

    companion object {
        const val DEFAULT_PRIOR_WEIGHT = 0.05
        // Mutable and shared by every decoder instance.
        var PRIOR_WEIGHT = DEFAULT_PRIOR_WEIGHT
        private const val SAMPLES = 50
        private const val DENSE_SAMPLES = 120
        private const val END_RADIUS = 1.1f
        private const val PASS_RADIUS = 1.25f

        fun load(input: InputStream): SwipeDecoder = SwipeDecoder(readWords(input))

        fun readWords(input: InputStream): List<Pair<String, Long>> {
            val entries = ArrayList<Pair<String, Long>>(50000)
            input.bufferedReader().useLines { lines ->
                for (line in lines) {
                    val sep = line.indexOf(' ')
                    // Lines need a word, a space, then a count; a missing or non-numeric count
                    // becomes 1, and lines without a space after a word are skipped.
                    if (sep > 0) entries.add(line.substring(0, sep) to (line.substring(sep + 1).toLongOrNull() ?: 1L))
                }
            }
            return entries
        }

        internal fun dist(a: Pt, b: Pt) = hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble())

        /** Resamples the polyline [points] to [n] points spaced evenly along its length. */
        fun resample(points: List<Pt>, n: Int): List<Pt> {
            if (points.size == 1) return List(n) { points[0] }
            val cumulative = DoubleArray(points.size)
            for (i in 1 until points.size) cumulative[i] = cumulative[i - 1] + dist(points[i - 1], points[i])
            val total = cumulative.last()
            // A path whose points all coincide yields n copies of its first point instead of
            // dividing by zero.
            if (total == 0.0) return List(n) { points[0] }
            val out = ArrayList<Pt>(n)
            var seg = 1
            for (i in 0 until n) {
                // Targets run evenly from 0 to total; with n = 50 and total 490 they are 0, 10, 20
                // up to 490.
                val target = total * i / (n - 1)
                // seg only moves forward because the targets increase, so the whole pass is linear
                // in points plus samples.
                while (seg < points.size - 1 && cumulative[seg] < target) seg++
                val span = cumulative[seg] - cumulative[seg - 1]
                val t = if (span == 0.0) 0.0 else ((target - cumulative[seg - 1]) / span).coerceIn(0.0, 1.0)
                val a = points[seg - 1]; val b = points[seg]
                out.add(Pt((a.x + (b.x - a.x) * t).toFloat(), (a.y + (b.y - a.y) * t).toFloat()))
            }
            return out
        }
    }
}
