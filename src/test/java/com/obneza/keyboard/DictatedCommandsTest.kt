/*
 * Checks the dictation path end to end under Robolectric. Each test signs in through ImeHarness,
 * turns AI cleanup off, dictates phrases and compares the whole field text. The first test covers
 * spoken commands and the literally cue, with commands on and then off. The second covers
 * snippets, replacements, a rewrite command and learning a word corrected by hand.
 */
package com.obneza.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DictatedCommandsTest {
    private fun signedIn() = ImeHarness().apply {
        signIn()
        // Turned off so only the command, snippet and replacement handling under test alters the
        // text.
        MurmurSettings(ime).aiCleanup = false
    }

    @Test
    fun commandsActOnTheFieldAndLiterallyTypesThem() {
        val h = signedIn()
        h.dictate("send the report tomorrow")
        // The command adds a line break after the previous dictation's trailing space and types no
        // words.
        h.dictate("new line", done = "New line")
        assertEquals("Send the report tomorrow \n", h.text)
        // An editing command changes earlier text and adds nothing at the cursor.
        h.dictate("replace tomorrow with friday")
        h.dictate("hello world")
        assertEquals("Send the report friday \nHello world ", h.text)
        h.dictate("remove that", done = "Deleted last dictation")
        assertEquals("Send the report friday \n", h.text)
        // The literally cue types the phrase instead of acting on it.
        h.dictate("literally new line")
        assertEquals("Send the report friday \nNew line ", h.text)
        // With commands off nothing is a command, so the cue is typed too.
        MurmurSettings(h.ime).voiceCommands = false
        h.dictate("literally new line")
        assertEquals("Send the report friday \nNew line literally new line ", h.text)
    }

    @Test
    fun snippetsReplacementsRewritesAndLearnedWords() {
        val h = signedIn()
        val settings = MurmurSettings(h.ime)
        settings.snippets = listOf(Snippet("signature", "Best regards, John"))
        settings.replacements = listOf(Snippet("report", "quarterly report"))
        h.dictate("send the report tomorrow")
        h.dictate("insert signature")
        h.dictate("hello world")
        assertEquals("Send the quarterly report tomorrow Best regards, John hello world ", h.text)
        // The stand-in's rewrite: a capital and a final stop.
        h.dictate("make it shorter")
        assertEquals("Send the quarterly report tomorrow Best regards, John Hello world. ", h.text)
        // The cursor is back after the rewritten dictation's space.
        h.dictate("send the report tomorrow")
        assertEquals("Send the quarterly report tomorrow Best regards, John Hello world. Send the quarterly report tomorrow ", h.text)
        // A word corrected by hand is learned when input finishes.
        h.edit.text.replace(h.text.lastIndexOf("tomorrow"), h.text.length - 1, "planet")
        h.ime.onFinishInput()
        assertTrue(settings.contextTerms.toString(), "planet" in settings.contextTerms)
    }
}
