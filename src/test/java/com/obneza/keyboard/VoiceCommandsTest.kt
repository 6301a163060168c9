/*
 * Checks the voice-command parser: whole-utterance matching, the literally escape, quoted replace
 * commands, case-following replacement and a command's chip label.
 */
package com.obneza.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VoiceCommandsTest {
    @Test
    fun spokenCommandMatchesDespitePunctuationAndCase() {
        // Spoken "two" becomes count 2, and case and the final period are ignored.
        assertEquals(VoiceCommand(CommandKind.DELETE_WORDS, 2), VoiceCommands.matchWhole("Delete the last two words."))
        assertEquals(VoiceCommand(CommandKind.DELETE_THAT), VoiceCommands.matchWhole("  Delete   that! "))
        assertNull(VoiceCommands.matchWhole("copy the report"))
    }

    @Test
    fun literallyTypesTheCommandWords() {
        assertEquals("delete that", VoiceCommands.literalText("literally delete that"))
    }

    @Test
    fun replaceFollowsOriginalCase() {
        val (r, lead) = VoiceCommands.matchReplace("replace “hello” with hi")!!
        assertEquals(Replacement("hello", "hi") to "", r to lead)
        assertEquals("Hi there." to 0, VoiceCommands.applyReplace("Hello there.", r))
        assertEquals("I said hi." to 7, VoiceCommands.applyReplace("I said hello.", Replacement("hello", "Hi.")))
        assertEquals("ok, I said", VoiceCommands.applyReplace("ok, you said", Replacement("you", "I"))!!.first)
        assertEquals("use NASA", VoiceCommands.applyReplace("use nsa", Replacement("nsa", "NASA"))!!.first)
    }

    @Test
    fun cutHasAChip() {
        assertEquals("Cut", VoiceCommands.describe(VoiceCommand(CommandKind.CUT)))
    }
}
