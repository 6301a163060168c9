/*
 * Covers typing on MurmurIme's keyboard: letters, shift modes, the symbol page, delete, enter,
 * long-press alternates, slides on space and delete, the pad picked for each input class, and the
 * vibration and key-height settings. Each touch goes to the keyboard view at a key centre worked
 * out by ImeHarness, and the main looper is idled afterwards, so the edit text can be checked at
 * once. Two-finger events are built by hand to hold one key while tapping another.
 */
package com.obneza.keyboard

import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.text.InputType
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import android.view.inputmethod.EditorInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class TypingTest {
    /**
     * Moves keep the start's y and shift only x, as a slide along one row.
     */
    private fun move(h: ImeHarness, from: Pt, dx: Float) = h.touch(ACTION_MOVE, Pt(from.x + dx, from.y))

    /** A second finger's [action] at [p] while the first stays on [held]. */
    private fun second(h: ImeHarness, action: Int, held: Pt, p: Pt) {
        // Pointer ids 0 and 1, the held finger first, in the same order as the coordinates.
        val ids = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val at = listOf(held, p).map { MotionEvent.PointerCoords().apply { x = it.x; y = it.y } }.toTypedArray()
        val now = SystemClock.uptimeMillis()
        // Shifting 1 into the pointer-index bits marks pointer 1, the second finger, as the one
        // going down or up, out of a pointer count of 2.
        val e = MotionEvent.obtain(now, now, action or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0)
        h.ime.keyboard.dispatchTouchEvent(e)
        e.recycle()
        h.idle()
    }

    @Test
    fun lettersShiftAndSymbolPage() {
        val h = ImeHarness()
        h.tap(h.code(-1))
        h.type("hi")
        h.tap(h.code(-4))
        h.tap(h.key(","))
        h.tap(h.code(-6))
        h.type(" ok")
        assertEquals("Hi, ok", h.text)
        // Locked: capitals until shift is tapped again.
        h.tap(h.code(-1)); h.tap(h.code(-1))
        h.type("ab")
        h.tap(h.code(-1))
        h.type("c")
        // After the double tap, ab comes out in capitals, and the next tap on shift releases the
        // lock, so c is lower case.
        assertEquals("Hi, okABc", h.text)
        // Held shift and a second finger on a letter: one capital.
        val shift = h.code(-1)
        h.touch(ACTION_DOWN, shift)
        second(h, ACTION_POINTER_DOWN, shift, h.key("d"))
        second(h, ACTION_POINTER_UP, shift, h.key("d"))
        h.touch(ACTION_UP, shift)
        h.type("e")
        // Releasing the held shift after the second finger lifts leaves the following e lower
        // case.
        assertEquals("Hi, okABcDe", h.text)
    }

    @Test
    fun deleteRemovesACharacterThenTheSelection() {
        val h = ImeHarness()
        h.type("hello")
        h.tap(h.code(-2))
        assertEquals("hell", h.text)
        // With 1..3 selected in hell, delete removes that selection, el, instead of one character.
        h.edit.setSelection(1, 3)
        h.tap(h.code(-2))
        assertEquals("hl", h.text)
    }

    @Test
    fun enterSendsOrTypesANewLine() {
        val send = ImeHarness(imeOptions = EditorInfo.IME_ACTION_SEND)
        var action = -1
        send.edit.setOnEditorActionListener { _, id, _ -> action = id; true }
        // On a single-line field enter runs the editor action and types nothing. The multi-line
        // field gets a newline instead, despite IME_ACTION_SEND.
        send.tap(send.code(-3))
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
        assertEquals("", send.text)
        val multi = ImeHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_SEND)
        multi.type("a")
        multi.tap(multi.code(-3))
        assertEquals("a\n", multi.text)
    }

    @Test
    fun longPressOffersAlternates() {
        val h = ImeHarness()
        val e = h.key("e")
        val cell = h.ime.keyboard.width / 10f
        h.touch(ACTION_DOWN, e)
        // Moving the looper clock 400 ms on with the finger still down brings up the alternates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The strip holds e, the symbol hint and the alternates, starting one key from the left.
        h.touch(ACTION_MOVE, Pt(cell * 4.5f, e.y))
        h.touch(ACTION_UP, Pt(cell * 4.5f, e.y))
        assertEquals("é", h.text)
    }

    @Test
    fun slidesMoveTheCursorAndDeleteWords() {
        val h = ImeHarness()
        h.type("one two three")
        val density = h.ime.resources.displayMetrics.density
        val space = h.code(32)
        h.touch(ACTION_DOWN, space)
        // Moves of 15 dp and then another 27.5 dp to the left, released at 42.5 dp, take the
        // cursor from 13, the end of one two three, to 10.
        move(h, space, -15 * density)
        move(h, space, -15 * density - 27.5f * density)
        h.touch(ACTION_UP, Pt(space.x - 42.5f * density, space.y))
        assertEquals(10, h.edit.selectionStart)
        h.edit.setSelection(h.edit.length())
        val delete = h.code(-2)
        h.touch(ACTION_DOWN, delete)
        // A 50 dp slide left from delete removes two three back to the space after one.
        move(h, delete, -50 * density)
        h.touch(ACTION_UP, Pt(delete.x - 50 * density, delete.y))
        assertEquals("one ", h.text)
    }

    @Test
    fun fieldsGetTheirPads() {
        // assertSame checks that each input class gets that very layout object, not just one with
        // equal contents.
        assertSame(KeyLayouts.PHONE, ImeHarness(InputType.TYPE_CLASS_PHONE).ime.keyboard.layout)
        assertSame(KeyLayouts.NUMBERS, ImeHarness(InputType.TYPE_CLASS_NUMBER).ime.keyboard.layout)
        assertSame(KeyLayouts.DATETIME, ImeHarness(InputType.TYPE_CLASS_DATETIME).ime.keyboard.layout)
    }

    @Test
    fun hapticsAndKeyHeightFollowTheSettings() {
        val context = RuntimeEnvironment.getApplication()
        val settings = MurmurSettings(context)
        val vibrator = Shadow.extract<ShadowVibrator>(context.getSystemService(Vibrator::class.java))
        val normal = ImeHarness()
        // The same keyboard follows the changed percentage without being rebuilt: nothing at 0,
        // some vibration at 80.
        settings.vibrationPercent = 0
        normal.tap(normal.key("a"))
        assertEquals(0L, vibrator.milliseconds)
        settings.vibrationPercent = 80
        normal.tap(normal.key("a"))
        assertTrue(vibrator.milliseconds > 0)
        settings.keyHeightPercent = 140
        val tall = ImeHarness()
        // The keyboard built before the change keeps its height, and the one built after is 1.4
        // times as tall, within 8 px.
        assertEquals(normal.ime.keyboard.height * 1.4f, tall.ime.keyboard.height.toFloat(), 8f)
    }
}
