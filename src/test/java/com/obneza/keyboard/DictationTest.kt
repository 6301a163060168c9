package com.obneza.keyboard

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.text.InputType
import android.view.View
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A fresh account, signed in; the microphone allowed when [mic]. */
fun ImeHarness.signIn(mic: Boolean = true) {
    if (mic) shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    var done = false
    Backend.get(ime).signIn("d${UUID.randomUUID()}@example.com", "password1", createAccount = true) { done = true }
    Speech.waitUntil { done }
}

val ImeHarness.strip: String get() = texts().joinToString("|") { it.text }

fun ImeHarness.mic() {
    val found = ArrayList<View>()
    ime.window.window!!.decorView.findViewsWithText(found, "Dictate", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    found.single().performClick()
    idle()
}

/** Dictates [phrase], finished by the trailing silence, and waits for the strip to show [done]. */
fun ImeHarness.dictate(phrase: String, done: String = "this week") {
    Speech.say(phrase)
    mic()
    Speech.waitUntil { done in strip }
}

@RunWith(RobolectricTestRunner::class)
class DictationTest {
    @Test
    fun dictationTypesShapedTextAndCountsItsWords() {
        val h = ImeHarness()
        h.signIn()
        val settings = MurmurSettings(h.ime)
        // Cleanup (on by default) is the stand-in's: a capital and a final stop.
        h.dictate("send the report tomorrow")
        assertEquals("Send the report tomorrow. ", h.text)
        val app = shadowOf(h.activity.application)
        assertEquals(ListeningService::class.java.name, app.nextStartedService.component!!.className)
        assertEquals(ListeningService::class.java.name, app.nextStoppedService.component!!.className)
        assertNotNull(shadowOf(h.ime.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest)

        settings.aiCleanup = false
        settings.translateTo = "Spanish"
        settings.autoStop = false
        Speech.say("that sounds great thumbs up emoji")
        h.mic()
        // The notification's Finish would end it too; here the mic key does, once the words are in.
        Speech.waitUntil { "emoji" in h.strip }
        Thread.sleep(1500)
        h.mic()
        Speech.waitUntil { "this week" in h.strip }
        assertEquals("Send the report tomorrow. [Spanish] that sounds great \ud83d\udc4d ", h.text)

        // 4 + 4 words ("[Spanish]" is one, the emoji none), at the stand-in and in the table.
        assertTrue(h.strip, "8 words this week" in h.strip)
        var me: Backend.Me? = null
        Backend.get(h.ime).refresh(force = true) { me = it }
        Speech.waitUntil { me != null }
        assertEquals(8, me!!.wordsThisWeek)
        assertEquals(8, WordStats(h.ime).totals().today.words)
    }

    @Test
    fun emailFieldsTakeTheAddressAsFormatted() {
        val h = ImeHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        h.signIn()
        h.dictate("peter at example dot org")
        assertEquals("peter@example.org", h.text)
    }

    @Test
    fun withoutAccountMicrophoneOrGrantNothingRecords() {
        val h = ImeHarness()
        // Backend is one per process: an earlier test's session would still be there.
        Backend.get(h.ime).signOut()
        h.mic()
        assertTrue(h.strip, "Sign in to dictate" in h.strip)
        val app = shadowOf(h.activity.application)
        assertEquals(SettingsActivity::class.java.name, app.nextStartedActivity.component!!.className)
        h.signIn(mic = false)
        h.mic()
        assertTrue(h.strip, "Allow the microphone" in h.strip)
        // The week's free words used up: the grant is refused with the server's words.
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        val backend = Backend.get(h.ime)
        backend.startDictation { backend.completeDictation(it.getOrThrow().id, 2000) }
        Speech.waitUntil { backend.account!!.wordsLeft == 0 }
        h.mic()
        Speech.waitUntil { "free words" in h.strip }
        assertNull(app.nextStartedService)
        assertEquals("", h.text)
    }

    @Test
    fun enrolledVoiceIsMatchedBeforeTyping() {
        val h = ImeHarness()
        h.signIn()
        val settings = MurmurSettings(h.ime)
        settings.aiCleanup = false
        val pcm = Speech.pcm("send the report tomorrow")
        val print = VoicePrint.get(h.ime).embed(ShortArray(pcm.size / 2) {
            ((pcm[2 * it].toInt() and 0xff) or (pcm[2 * it + 1].toInt() shl 8)).toShort()
        })!!
        // A print opposite to this voice: its only speaker is dropped.
        settings.voicePrint = FloatArray(print.size) { -print[it] }
        h.dictate("send the report tomorrow", done = "Nothing heard")
        assertEquals("", h.text)
        settings.voicePrint = print
        h.dictate("send the report tomorrow")
        assertEquals("Send the report tomorrow ", h.text)
    }
}
