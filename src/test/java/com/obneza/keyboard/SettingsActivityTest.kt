/*
 * Drives SettingsActivity in Robolectric. It finds views through a recursive walk of the decor
 * view, taps them, and reads results back from MurmurSettings, WordStats and Backend. Backend is
 * one per process, so the account test signs out first before running create, sign out, wrong and
 * right sign-in, and delete. Dialogs are reached as ShadowAlertDialog's latest one. Work that
 * completes later is awaited with Speech.waitUntil, which idles the main looper between checks.
 * The voice test steps the looper clock to find when the enrol button becomes enabled.
 */
package com.obneza.keyboard

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The settings screen against the stand-in backend (backend.url). */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Pre-order list of a view and all its descendants, the view itself first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun Activity.views() = views(window.decorView)
    /**
     * Only TextViews that are shown count, so matching text inside hidden views does not satisfy
     * it.
     */
    private fun Activity.shows(text: String) = views().any { it is TextView && it.isShown && it.text.toString() == text }
    private fun Activity.field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }
    /** Taps the view labelled [label], or the row holding it. */
    private fun Activity.click(label: String) {
        val v = views().first { it is TextView && it.text.toString() == label }
        (if (v.hasOnClickListeners()) v else v.parent as View).performClick()
        idle()
    }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun AlertDialog.fields() = views(window!!.decorView).filterIsInstance<EditText>()

    @Test
    fun usageShowsTheDictatedWordsAndMinutesSaved() {
        val stats = WordStats(Robolectric.buildActivity(Activity::class.java).get())
        stats.start("usage-test")
        stats.complete("usage-test", List(76) { "word" }.joinToString(" "), 0.0)
        var written = false
        // Waiting for weekWords' callback makes sure the finished session is stored before the
        // activity opens and reads it.
        stats.weekWords { written = true }
        Speech.waitUntil { written }
        val a = open()
        fun usage() = a.views().filterIsInstance<TextView>().map { it.text.toString() }.firstOrNull { it.startsWith("Today") }
        Speech.waitUntil { usage() != null }
        assertTrue(usage()!!.startsWith("Today: 76 words · \$0.00 · 1 pending\n"))
        assertTrue(usage()!!.endsWith("\nMinutes saved this month: 1"))
    }

    @Test
    fun accountIsCreatedSignedOutSignedInAndDeleted() {
        val a = open()
        val backend = Backend.get(a)
        // One backend per process: another test may have left it signed in.
        if (backend.isSignedIn) backend.signOut()
        val email = "u${UUID.randomUUID()}@example.com"
        fun send(address: String, password: String, button: String) {
            a.field("Email").setText(address)
            a.field("Password").setText(password)
            a.click(button)
        }
        // An empty address is refused with a message and no account is made; the same form then
        // creates one with a real address.
        send("", "secret123", "Create account")
        Speech.waitUntil { a.shows("Enter a valid email address.") }
        send(email, "secret123", "Create account")
        Speech.waitUntil { a.shows("Plan: free") }
        // A new account shows the free plan and 2000 words left this week.
        assertTrue(a.shows(email) && a.shows("Words left this week: 2000"))

        var grant: Result<Backend.Grant>? = null
        backend.startDictation { grant = it }
        Speech.waitUntil { grant != null }
        // Only that the grant's apiKey is non-empty is checked, not its value.
        assertTrue(grant!!.getOrThrow().apiKey.isNotEmpty())

        a.click("Sign out")
        send(email, "wrong password", "Sign in")
        Speech.waitUntil { a.shows("Wrong email or password.") }
        send(email, "secret123", "Sign in")
        Speech.waitUntil { a.shows("Plan: free") }

        a.click("Delete account")
        // The delete dialog must hold exactly one EditText, the password, or single() throws.
        val password = dialog().fields().single()
        password.setText("nope")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A wrong password only sets an error on the field. The right one then ends the session
        // and brings back the form with Create account.
        Speech.waitUntil { password.error == "Wrong password." }
        password.setText("secret123")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Speech.waitUntil { !backend.isSignedIn && a.shows("Create account") }
    }

    @Test
    fun twoLanguagesArePickedFromTheListAndSavedInNameOrder() {
        val a = open()
        a.click("Spoken languages")
        // The dialog rows follow the sorted names, so a name's index here is its row. Spanish is
        // picked before German, yet the saved hints come out as de, es in name order.
        val names = SpeechLanguages.ALL.values.sorted()
        for (name in listOf("Spanish", "German")) {
            val i = names.indexOf(name)
            dialog().listView.performItemClick(null, i, i.toLong())
        }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("de", "es"), MurmurSettings(a).languageHints)
        assertTrue(a.shows("German, Spanish"))
    }

    @Test
    fun snippetIsAddedThenRemoved() {
        val a = open()
        a.click("Add")
        // The add dialog's first two EditTexts are the trigger and the text, in that order.
        val (trigger, text) = dialog().fields()
        trigger.setText("signature")
        text.setText("Best, Ann")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(Snippet("signature", "Best, Ann")), MurmurSettings(a).snippets)
        // Adding a snippet leaves the replacements list untouched.
        assertTrue(MurmurSettings(a).replacements.isEmpty())
        a.click("signature")
        // In the dialog opened by tapping the snippet, the neutral button removes it.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(MurmurSettings(a).snippets.isEmpty() && !a.shows("signature"))
    }

    @Test
    fun keyHeightSliderSetsTheKeyboardHeight() {
        val a = open()
        val bar = a.views().filterIsInstance<SeekBar>().first { it.contentDescription.startsWith("Key height") }
        // The slider at its maximum reads 140%. An ImeHarness built afterwards gets heightScale
        // 1.4 and is more than 1.3 times the height of a KeyboardView measured with no size
        // limits.
        bar.progress = bar.max
        assertTrue(a.shows("Key height: 140%"))
        val h = ImeHarness()
        val plain = KeyboardView(h.ime).apply { measure(0, 0) }.measuredHeight
        assertEquals(1.4f, h.ime.keyboard.heightScale)
        assertTrue(h.ime.keyboard.height > plain * 1.3)
    }

    @Test
    fun voiceIsEnrolledFromTheSettingsScreen() {
        // About 15 s of speech, read at 8 times real time.
        Speech.say(
            "The quick brown fox jumps over the lazy dog. I am setting up my keyboard so it knows my voice.",
            "Every morning I write a few messages, answer some emails and make a list of things to do.",
            speed = 8.0,
        )
        val a = open()
        a.click("Set up my voice")
        val done = dialog().getButton(AlertDialog.BUTTON_POSITIVE)
        done.performClick()
        val looper = shadowOf(Looper.getMainLooper())
        // The looper clock is stepped rather than waited on. Done is still disabled after 11 s and
        // enabled after 12.1 s, so it turns on between the two.
        looper.idleFor(Duration.ofSeconds(11))
        assertFalse(done.isEnabled)
        looper.idleFor(Duration.ofMillis(1_100))
        assertTrue(done.isEnabled)
        // The recorder reads on its own thread by the wall clock: let it hear all of it.
        Thread.sleep(2_500)
        done.performClick()
        Speech.waitUntil { MurmurSettings(a).voicePrint != null }
        // The stored print has 80 values.
        assertEquals(80, MurmurSettings(a).voicePrint!!.size)
        assertTrue(a.shows("Your voice is set up"))
    }
}
