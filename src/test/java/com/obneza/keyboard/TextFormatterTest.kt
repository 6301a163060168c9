/*
 * Checks TextFormatter.format on email and address-bar targets, where spoken at and dot become
 * symbols and spaces between domain parts go. It also checks fitToCursor, which lowers or raises
 * the first letter from the text before the cursor.
 */
package com.obneza.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class TextFormatterTest {
    private val email = DictationTarget("app", "App", isUrlField = false, isEmailField = true)
    private val url = DictationTarget("app", "App", isUrlField = true, isEmailField = false)

    @Test
    fun emailFieldJoinsSpokenAddress() {
        assertEquals("john@example.com", TextFormatter.format("john at example dot com", email))
    }

    @Test
    fun addressBarJoinsDomainButKeepsSearches() {
        assertEquals("example.com", TextFormatter.format("example dot com", url))
        assertEquals("example.com", TextFormatter.format("example. com", url))
        // With no dot spoken the phrase stays as it was said, spaces and all.
        assertEquals("weather in paris", TextFormatter.format("weather in paris", url))
    }

    @Test
    fun fitToCursorCasesFirstWordFromContext() {
        assertEquals("the plan", TextFormatter.fitToCursor("The plan", "I think ", "").text)
        assertEquals("I'm in", TextFormatter.fitToCursor("I'm in", "I think ", "").text)
        assertEquals("I’m in", TextFormatter.fitToCursor("I’m in", "I think ", "").text)
        assertEquals("Next step", TextFormatter.fitToCursor("next step", "Done. ", "").text)
    }
}
