package com.obneza.keyboard

import org.json.JSONArray
import org.json.JSONObject

/**
 * Voice-triggered snippets: a (trigger phrase -> text) mapping. Saying
 * "insert signature" or "type signature" dictates the canned text; any other
 * phrase matching a trigger replaces it wherever it appears in the transcript.
 */
object Snippets {
    private val prefixes = listOf("insert ", "type ", "add ")

    /** The snippet a whole utterance triggers, or null (phrasing-tolerant). */
    fun match(heard: String, snippets: List<Snippet>): Snippet? {
        val n = normalize(heard)
        if (n.isEmpty()) return null
        // Each prefix ends in a space, so "typed x" is not stripped; with no prefix, only an exact
        // match counts.
        val afterPrefix = prefixes.firstOrNull { n.startsWith(it) }?.let { n.removePrefix(it) }
        return snippets.firstOrNull {
            val t = normalize(it.trigger)
            t == n || t == afterPrefix
        }
    }

    /** Replace every trigger phrase found inside a longer transcript. */
    fun replaceWithin(text: String, replacements: List<Snippet>): String {
        var out = text
        // Longest first, so a trigger that contains a shorter one is replaced whole.
        for (s in replacements.sortedByDescending { it.trigger.length }) {
            val parts = normalize(s.trigger).split(' ').filter { it.isNotEmpty() }
            if (parts.isEmpty()) continue
            val pattern = parts.joinToString("[\\s-]+") { Regex.escape(it) }
            // The lookarounds block matches inside longer words, and spaces or hyphens separate
            // words, so "e-mail" also matches "e mail".
            out = Regex("(?<![\\p{L}\\p{N}])" + pattern + "(?![\\p{L}\\p{N}])",
                RegexOption.IGNORE_CASE).replace(out) { s.text }
        }
        return out
    }

    /**
     * Apostrophes survive, so "don't" stays one word.
     */
    fun normalize(text: String): String =
        text.lowercase().replace(Regex("[^\\p{L}\\p{N}' ]+"), " ")
            .replace(Regex("\\s+"), " ").trim()

    fun toJson(snippets: List<Snippet>): String = JSONArray(
        snippets.map { JSONObject().put("trigger", it.trigger).put("text", it.text) }
    ).toString()

    fun fromJson(json: String?): List<Snippet> {
        if (json.isNullOrBlank()) return emptyList()
        // Any malformed entry discards the whole list.
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                Snippet(o.optString("trigger"), o.optString("text"))
            }.filter { it.trigger.isNotBlank() && it.text.isNotEmpty() }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
