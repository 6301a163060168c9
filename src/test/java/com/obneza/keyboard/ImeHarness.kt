/*
 * Builds a Robolectric activity with one focused EditText, creates MurmurIme as a service and
 * connects the two through an InputConnection and a window token, so tests can drive the keyboard
 * as a user would. Construction waits until the IME's swipe field is set or 20 seconds pass.
 * keyCentre works out key centres from the current layout, key weights and padding. touch, tap and
 * type send MotionEvents to the keyboard view and idle the main looper after each one, so posted
 * work has run before the next check.
 */
package com.obneza.keyboard

import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MurmurIme as the system does, on an EditText in an activity, and drives its views. */
class ImeHarness(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val edit = EditText(activity).apply {
        this.inputType = inputType
        this.imeOptions = imeOptions
        activity.setContentView(this)
        requestFocus()
    }
    val ime: MurmurIme = Robolectric.buildService(MurmurIme::class.java).create().get()

    init {
        val info = EditorInfo()
        val ic = edit.onCreateInputConnection(info)
        info.packageName = activity.packageName
        val im = ime.onCreateInputMethodInterface() as InputMethod
        // Robolectric has no display area for InputMethodImpl.attachToken: hand the token over as it does.
        val token = Binder()
        // The same Binder goes to the service's field and to its window, and startInput and
        // showWindow follow only once both hold it.
        InputMethodService::class.java.getDeclaredField("mToken").apply { isAccessible = true }.set(ime, token)
        ime.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java).apply { isAccessible = true }.invoke(ime.window, token)
        im.startInput(ic, info)
        ime.showWindow(true)
        idle()
        // The word list loads off the main thread.
        val until = System.currentTimeMillis() + 20_000
        // Polls every 10 ms and idles the main looper each time, so results posted back from the
        // loading thread are delivered. After 20 s it stops without failing.
        while (ime.swipe == null && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            idle()
        }
    }

    val text: String get() = edit.text.toString()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Centre of the first key matching [match] in the keyboard's current layout, in view coordinates. */
    fun keyCentre(match: (Key) -> Boolean): Pt {
        val kb = ime.keyboard
        val rows = kb.layout
        // Rows share the height left after 3 dp of padding top and bottom. For example, 4 rows in
        // 240 px at density 2 give pad 6 and rows of 57 px, so row 1's centre is at 6 + 1.5 × 57 =
        // 91.5.
        val pad = 3f * kb.resources.displayMetrics.density
        val rowHeight = (kb.height - 2 * pad) / rows.size
        rows.forEachIndexed { r, keys ->
            val unit = kb.width / keys.sumOf { it.weight.toDouble() }.toFloat()
            var left = 0f
            for (k in keys) {
                if (match(k)) return Pt(left + k.weight * unit / 2, pad + (r + 0.5f) * rowHeight)
                left += k.weight * unit
            }
        }
        error("no such key")
    }

    fun key(label: String) = keyCentre { it.label == label }
    fun code(code: Int) = keyCentre { it.code == code }

    private var downTime = 0L

    fun touch(action: Int, p: Pt, at: Long = SystemClock.uptimeMillis()) {
        // Only ACTION_DOWN resets downTime; later moves and ups reuse it, so the keyboard sees
        // them as one gesture.
        if (action == MotionEvent.ACTION_DOWN) downTime = at
        val e = MotionEvent.obtain(downTime, at, action, p.x, p.y, 0)
        ime.keyboard.dispatchTouchEvent(e)
        e.recycle()
        idle()
    }

    fun tap(p: Pt) {
        touch(MotionEvent.ACTION_DOWN, p)
        touch(MotionEvent.ACTION_UP, p)
    }

    /** Types [s] letter by letter on the letters page. */
    fun type(s: String) = s.forEach { tap(if (it == ' ') code(32) else key(it.toString())) }

    /** The text views in [v], depth first. */
    fun texts(v: View = ime.window.window!!.decorView): List<android.widget.TextView> = when (v) {
        is android.widget.TextView -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Takes the first TextView in depth-first order whose text equals label exactly, and throws
     * when none does.
     */
    fun click(label: String) = texts().first { it.text.toString() == label }.performClick().also { idle() }
}
