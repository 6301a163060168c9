/*
 * Drives the keyboard service through ImeHarness under Robolectric to check gesture typing,
 * autocorrect on space, suggestion taps, word learning and email-address recall across input
 * sessions. Each test builds a fresh harness, and strip reads the current suggestion texts.
 */
package com.obneza.keyboard

import android.text.InputType
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordsTest {
    private fun strip(h: ImeHarness) = h.texts().map { it.text.toString() }

    @Test
    fun slideAcrossTheLettersTypesTheWord() {
        val h = ImeHarness()
        val keys = "helo".map { h.key(it.toString()) }
        h.touch(ACTION_DOWN, keys[0])
        var at = 0L
        // Eight evenly spaced move events per key pair are sent one millisecond apart from 1001.
        // After the three pairs, at is 24, so the release comes at 1025.
        keys.zipWithNext().forEach { (a, b) ->
            for (i in 1..8) h.touch(ACTION_MOVE, Pt(a.x + (b.x - a.x) * i / 8, a.y + (b.y - a.y) * i / 8), ++at + 1000)
        }
        h.touch(ACTION_UP, keys.last(), at + 1001)
        // The path passes over l only once, yet the result is "hello".
        assertEquals("hello", h.text)
    }

    @Test
    fun spaceCorrectsOnlyWithAutocorrectOn() {
        val h = ImeHarness()
        h.type("teh ")
        assertEquals("the ", h.text)
        MurmurSettings(h.ime).autoCorrect = false
        // With autocorrect off, the same input is left as typed after the earlier correction.
        h.type("teh ")
        assertEquals("the teh ", h.text)
    }

    @Test
    fun tappingASuggestionReplacesTheWord() {
        val h = ImeHarness()
        h.type("tomorr")
        assertTrue("tomorrow" in strip(h))
        h.click("tomorrow")
        assertEquals("tomorrow", h.text)
    }

    @Test
    fun aWordTypedTwiceIsLearned() {
        val h = ImeHarness()
        h.type("zorblax zorblax ")
        assertTrue("zorblax" in MurmurSettings(h.ime).learnedWords)
        h.type("zorb")
        assertTrue("zorblax" in strip(h))
    }

    @Test
    fun emailFieldsKeepTypedAddressesAndOfferThem() {
        val email = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        val h = ImeHarness(email)
        for (address in listOf("sam@gmail.com", "jane.doe@web.de")) {
            h.edit.setText("")
            val (name, domain) = address.split('@')
            h.type(name)
            h.tap(h.code(-4))
            h.tap(h.key("@"))
            h.tap(h.code(-6))
            h.type(domain)
            assertEquals(address, h.text)
        }
        // After input finishes, a new email-field harness offers a previously typed address as a
        // suggestion.
        h.ime.onFinishInput()
        val next = ImeHarness(email)
        next.click("jane.doe@web.de")
        assertEquals("jane.doe@web.de", next.text)
    }
}
