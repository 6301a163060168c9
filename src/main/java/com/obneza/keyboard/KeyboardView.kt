package com.obneza.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The keyboard as a single custom View, so several fingers can hold any mix
 * of keys at once. Every touch gives a haptic on down.
 *
 * Touch:
 *  - letter/symbol keys fire on lift, or when the next finger lands;
 *  - slide across the letters *without lifting* to type the word;
 *  - hold space and slide to move the cursor;
 *  - hold backspace and slide left to delete word by word;
 *  - long-press a letter for its accented alternates.
 *
 * Key codes: -1 shift, -2 delete, -3 enter, 32 space.
 */
class KeyboardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    interface Listener {
        fun onKey(key: Key)

        /** Delay in ms until the next delete repeat. */
        fun onDeleteRepeat(): Long

        /** Key released without having started a slide-delete. */
        fun onDeleteReleased()
        fun onCursorMove(steps: Int)

        /** A completed slide across the letters; [path] is in view coordinates. */
        fun onSwipe(path: List<Pt>)

        /** Finger slid left off delete: begin word-by-word mode. */
        fun onDeleteSlideStart()

        /** Finger moved left by [words] whole words since the slide began. */
        fun onDeleteSlide(words: Int)

        /** Slide ended; [delete] = the selected words should be deleted. */
        fun onDeleteSlideEnd(delete: Boolean)

        /** Long-press on a key without alternates; true = consumed. */
        fun onLongPress(key: Key): Boolean
    }

    var listener: Listener? = null
    var haptics: Haptics? = null
    var layout: List<List<Key>> = KeyLayouts.LETTERS
        set(value) {
            // Identity check: assigning the same list leaves touches in progress alone.
            // swipeEnabled compares by identity too.
            if (field === value) return
            field = value
            // Held keys and the slide state refer to the old cells, so they are dropped before the
            // swap.
            cancelTouches()
            requestLayout()
            // Rebuilt here because the size may not change, in which case onSizeChanged never
            // runs.
            computeRects()
            invalidate()
        }
    var shiftState = ShiftState.OFF
        set(value) {
            field = value; invalidate()
        }

    /** Drawable for the enter key. */
    var enterIcon = R.drawable.ic_enter
        set(value) {
            field = value; invalidate()
        }

    /** Dimmed look: keys look disabled, touch still works. */
    var dimmed = false
        set(value) {
            field = value
            alpha = if (value) 0.45f else 1f
        }

    private val density = resources.displayMetrics.density
    private var rowHeight = BASE_ROW_HEIGHT_DP * density

    /**
     * Scales the whole keyboard: row height grows with the value, glyphs
     * grow more gently and are capped.
     */
    var heightScale = 1f
        set(value) {
            if (field == value) return
            field = value
            rowHeight = BASE_ROW_HEIGHT_DP * density * value
            // Text scale at 1 is 1.0; at 0.5 it is 0.775; it reaches the 1.15 cap at about 1.33.
            val text = (0.55f + value * 0.45f).coerceAtMost(1.15f)
            letterSize = sp(23f) * text
            labelSize = sp(15f) * text
            requestLayout()
            // The width may stay the same, so the cells are rebuilt directly.
            computeRects()
            invalidate()
        }
    private val gap = 3f * density
    private val radius = 7f * density
    private val verticalPadding = 3f * density

    private val keyColor = context.getColor(R.color.key_bg)
    private val modifierColor = context.getColor(R.color.key_mod_bg)
    private val pressedColor = context.getColor(R.color.key_pressed)
    private val accentColor = context.getColor(R.color.accent)
    private val foreground = context.getColor(R.color.key_fg)

    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = foreground; textAlign = Paint.Align.CENTER
    }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.key_fg)
        alpha = 120
        textAlign = Paint.Align.RIGHT
    }
    private var letterSize = sp(23f)
    private var labelSize = sp(15f)
    private val icons = HashMap<Int, Drawable>()

    // key -> cell, recomputed only when layout/size changes.
    private val keyRects = ArrayList<Pair<Key, RectF>>()
    private val drawRect = RectF() // scratch, avoids allocating a RectF per key per frame

    // active pointer -> the key it presses (a pointer may slide to neighbours)
    private val pressed = LinkedHashMap<Int, Key>()
    private val handler = Handler(Looper.getMainLooper())

    // letter long-press
    private var longPressPointer = -1
    private var longPressFired = -1
    private var altKey: Key? = null
    private var altOptions: List<String> = emptyList()
    private var altPointer = -1
    private var altSelected = 0
    private var altCellWidth = 0f
    private val altStrip = RectF()

    // delete key: held = repeat, SLID = word-by-word selection
    private var deletePointer = -1
    private var deleteSliding = false
    private var deleteAnchorX = 0f
    private var deleteSlideWords = 0
    private var repeatingKey: Key? = null

    // Letter-slide typing: finger skims the keys, the path is decoded into a word.
    private var swipePointer = -1
    private var swiping = false
    private val swipePath = ArrayList<Pt>()
    private val trail = Path()
    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        alpha = 170
        style = Paint.Style.STROKE
        strokeWidth = 5f * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    // Swipe typing only on the letters layout.
    private val swipeEnabled get() = layout === KeyLayouts.LETTERS

    /** Letter centres in view coordinates, for the gesture decoder. */
    fun letterGeometry(): Pair<Map<Char, Pt>, Float> {
        val map = HashMap<Char, Pt>()
        var w = 0f
        for ((key, cell) in keyRects) {
            // w ends up as the width of the last matching cell; 0 if no letter cell exists yet.
            if (key.label.length != 1) continue  // only single-character keys
            val c = key.label[0]
            if (c !in 'a'..'z') continue
            map[c] = Pt(cell.centerX(), cell.centerY())
            w = cell.width()
        }
        return map to w
    }

    // hold-space-and-slide moves the cursor
    private var spacePointer = -1
    private var spaceAnchorX = 0f
    private var movingCursor = false
    /**
     * Each tick only asks the listener for the next delay and reposts itself. Without a listener
     * it uses 50 ms. stopRepeat ends the loop.
     */
    private val repeat = object : Runnable {
        override fun run() {
            if (repeatingKey == null) return
            handler.postDelayed(this, listener?.onDeleteRepeat() ?: REPEAT_INTERVAL_MS)
        }
    }
    /**
     * Reads longPressPointer when it runs, and does nothing if that pointer is no longer in
     * pressed.
     */
    private val longPress = Runnable {
        val key = pressed[longPressPointer] ?: return@Runnable
        when {
            key.alternates.isNotEmpty() -> {
                showAlternates(key, longPressPointer)
                // Recording the pointer stops its lift from also typing the base letter.
                longPressFired = longPressPointer
                haptics?.strong()
            }

            // A key without alternates offers its long-press to the listener.
            listener?.onLongPress(key) == true -> {
                longPressFired = longPressPointer
                haptics?.strong()
            }
        }
    }

    private fun showAlternates(key: Key, pointer: Int) {
        val cell = keyRects.firstOrNull { it.first === key }?.second ?: return
        // Clears the slide candidate so later moves only change the selection.
        swipePointer = -1 // the finger just became an alternate picker
        altKey = key
        altPointer = pointer
        altOptions = listOf(key.label) + key.alternates.map { it.toString() }
        altCellWidth = cell.width()
        val width = altCellWidth * altOptions.size
        // Centre on the letter but stay on screen. When there is no room
        // above, show it below.
        val left = (cell.centerX() - altCellWidth * (0.5f + if (altOptions.size > 1) 1 else 0))
            .coerceIn(0f, (this.width - width).coerceAtLeast(0f))
        // The strip is one row tall: it goes above the key's row if it fits, otherwise just below
        // the key.
        val top = if (cell.top - rowHeight >= 0) cell.top - rowHeight else cell.bottom
        altStrip.set(left, top, left + width, top + rowHeight)
        // the option the finger is actually over is preselected
        altSelected = ((cell.centerX() - left) / altCellWidth).toInt()
            .coerceIn(0, altOptions.size - 1)
        invalidate()
    }

    private fun selectAlternate(x: Float) {
        // Clamped, so a finger past either end of the strip selects the end option.
        val i = ((x - altStrip.left) / altCellWidth).toInt()
            .coerceIn(0, altOptions.size - 1)
        if (i != altSelected) {
            altSelected = i; invalidate()
        }
    }

    private fun hideAlternates() {
        altKey = null
        altPointer = -1
        altOptions = emptyList()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is rows times row height plus padding above and below. The width is whatever the
        // parent offers. Example: 4 rows of 108 px plus 12 px gives 444.
        val h = (layout.size * rowHeight + 2 * verticalPadding).toInt()
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = computeRects()

    private fun computeRects() {
        keyRects.clear()
        // Before the first layout there is no width; onSizeChanged rebuilds the cells later.
        if (width == 0) return
        layout.forEachIndexed { row, keys ->
            val total = keys.sumOf { it.weight.toDouble() }.toFloat()
            val unit = width / total
            val top = verticalPadding + row * rowHeight
            var left = 0f
            for (key in keys) {
                val right = left + key.weight * unit
                keyRects.add(key to RectF(left, top, right, top + rowHeight))
                // Each key starts where the previous one ended, so rounding leaves no holes and
                // the row ends at the view width.
                left = right
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        for ((key, cell) in keyRects) {
            if (key.isSpacer) continue
            // Inset on every side, so neighbouring keys show a gap of twice this.
            drawRect.set(cell.left + gap, cell.top + gap, cell.right - gap, cell.bottom - gap)

            keyPaint.color = when {
                // The pressed look wins over the locked-shift accent.
                key in pressed.values -> pressedColor
                key.code == -1 && shiftState == ShiftState.LOCKED -> accentColor
                key.isModifier -> modifierColor
                else -> keyColor
            }
            canvas.drawRoundRect(drawRect, radius, radius, keyPaint)

            val icon = iconFor(key)
            if (icon != 0) {
                val accentIcon = key.code == -1 && shiftState == ShiftState.LOCKED
                drawIcon(canvas, icon, drawRect, accentIcon)
            } else if (key.label.isNotEmpty()) {
                val label = if (key.label.length == 1 && key.label[0].isLetter()
                    && shiftState != ShiftState.OFF
                ) key.label.uppercase() else key.label
                // multi-char labels get the small size
                textPaint.textSize = if (key.label.length == 1) letterSize else labelSize
                // Centres the glyph vertically; ascent is negative.
                val baseline = drawRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
                canvas.drawText(label, drawRect.centerX(), baseline, textPaint)

                if (key.alternates.isNotEmpty() && key.label.length == 1) {
                    hintPaint.textSize = letterSize * 0.42f
                    canvas.drawText(
                        key.alternates.substring(0, 1),
                        drawRect.right - 4f * density,
                        drawRect.top - hintPaint.ascent() + 2f * density,
                        hintPaint
                    )
                }
            }
        }
    }

    /**
     * Drawn in the foreground so the trail and the strip appear above every key.
     */
    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        if (swiping) canvas.drawPath(trail, trailPaint)
        if (altKey == null) return
        drawRect.set(altStrip.left + gap, altStrip.top + gap, altStrip.right - gap, altStrip.bottom - gap)
        canvas.drawRoundRect(drawRect, radius, radius, altBackground)

        textPaint.textSize = letterSize
        for ((i, option) in altOptions.withIndex()) {
            val left = altStrip.left + i * altCellWidth
            if (i == altSelected) {
                keyPaint.color = accentColor
                canvas.drawRoundRect(left + gap, drawRect.top, left + altCellWidth - gap,
                    drawRect.bottom, radius, radius, keyPaint)
            }
            val label = if (option[0].isLetter() && shiftState != ShiftState.OFF)
                option.uppercase() else option
            textPaint.color = if (i == altSelected) 0xFFFFFFFF.toInt() else foreground
            val baseline = drawRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(label, left + altCellWidth / 2f, baseline, textPaint)
        }
        // textPaint is shared with onDraw, so its colour is reset here.
        textPaint.color = foreground
    }

    /**
     * Uses keyColor, which is declared and set earlier in the class.
     */
    private val altBackground = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = keyColor
        setShadowLayer(28f * density, 0f, 12f * density, 0xAA000000.toInt())
    }

    private fun iconFor(key: Key): Int = when (key.code) {
        -1 -> when (shiftState) { // shift
            ShiftState.OFF -> R.drawable.ic_shift
            ShiftState.ON -> R.drawable.ic_shift_on
            ShiftState.LOCKED -> R.drawable.ic_shift_lock
        }

        -3 -> enterIcon // enter
        else -> key.icon
    }

    private fun drawIcon(canvas: Canvas, res: Int, bounds: RectF, onAccent: Boolean) {
        // Each drawable is cached per resource and mutated, so tinting it here does not affect
        // other users. The tint is reapplied on every draw because keys share it.
        val drawable = icons.getOrPut(res) { context.getDrawable(res)!!.mutate() }
        drawable.setTint(if (onAccent) 0xFFFFFFFF.toInt() else foreground)
        val size = (24f * density).toInt()
        val left = (bounds.centerX() - size / 2).toInt()
        val top = (bounds.centerY() - size / 2).toInt()
        drawable.setBounds(left, top, left + size, top + size)
        drawable.draw(canvas)
    }

    /** Key nearest to (x, y) within the touched row; spacers are skipped. */
    private fun keyAt(x: Float, y: Float): Key? {
        if (keyRects.isEmpty()) return null
        // Clamped, so touches in the padding or below the last row map to the nearest row.
        val row = ((y - verticalPadding) / rowHeight).toInt()
            .coerceIn(0, layout.size - 1)
        val top = verticalPadding + row * rowHeight
        var best: Pair<Key, RectF>? = null
        var bestDistance = Float.MAX_VALUE
        // A touch inside a cell hits it; otherwise the nearest cell centre
        // wins, so taps between keys still land somewhere sane.
        for ((key, cell) in keyRects) {
            // Exact float comparison holds because computeRects builds each row's top from the
            // same expression.
            if (key.isSpacer || cell.top != top) continue
            // Inside a cell the distance is 0, and the strict < below keeps the first match, so an
            // x on a shared edge goes to the left key.
            val distance = if (x in cell.left..cell.right) 0f
                else abs(cell.centerX() - x)
            if (distance < bestDistance) {
                bestDistance = distance; best = key to cell
            }
        }
        return best?.first
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val index = event.actionIndex
                val pointer = event.getPointerId(index)
                // A touch that finds no key is still consumed.
                val key = keyAt(event.getX(index), event.getY(index)) ?: return true
                // While a word slide is in progress, extra fingers are ignored and never added to
                // pressed.
                if (swiping) return true // stray touches during a word-slide

                // A letter touch starts a candidate slide path.
                if (event.actionMasked == MotionEvent.ACTION_DOWN
                    && swipeEnabled
                    && !key.isModifier && key.code != 32) {
                    swipePointer = pointer
                    swipePath.clear()
                    swipePath.add(Pt(event.getX(index), event.getY(index)))
                } else swipePointer = -1

                // Landing a new finger releases every held key except delete and
                // shift (both fired on down), firing it, so fast two-thumb typing drops no keys.
                for ((p, held) in pressed.toList()) {
                    if (held.code == -2 || held.code == -1) continue
                    pressed.remove(p)
                    val wasCursor = p == spacePointer && movingCursor
                    if (p == spacePointer) endCursorSlide()
                    if (longPressFired != p && !wasCursor) fire(held)
                }
                // The key that timer was waiting on has just been released.
                handler.removeCallbacks(longPress)

                pressed[pointer] = key
                haptics?.key()
                when (key.code) {
                    -2 -> { // delete: fires now, then repeats while held
                        fire(key)
                        repeatingKey = key
                        handler.postDelayed(repeat, REPEAT_DELAY_MS)
                        deletePointer = pointer
                        deleteAnchorX = event.getX(index)
                        deleteSliding = false
                        deleteSlideWords = 0
                    }

                    32 -> { // space
                        spacePointer = pointer
                        spaceAnchorX = event.getX(index)
                        movingCursor = false
                    }

                    -1 -> fire(key) // shift fires on down
                    else -> {
                        longPressPointer = pointer
                        handler.postDelayed(longPress, ALTERNATES_DELAY_MS)
                    }
                }
                invalidate()
            }

            MotionEvent.ACTION_MOVE -> {
                // While the strip is shown, moves only change the selection.
                altKey?.let {
                    val index = event.findPointerIndex(altPointer)
                    if (index >= 0) selectAlternate(event.getX(index))
                    return true
                }
                if (swipePointer != -1) {
                    val index = event.findPointerIndex(swipePointer)
                    if (index >= 0) trackSwipe(event, index)
                    if (swiping) return true
                }
                if (spacePointer != -1) {
                    val index = event.findPointerIndex(spacePointer)
                    if (index >= 0) trackCursorSlide(event.getX(index))
                }
                if (deletePointer != -1) {
                    val index = event.findPointerIndex(deletePointer)
                    if (index >= 0) trackDeleteSlide(event.getX(index))
                }

                // A held finger may roll onto a neighbouring key; delete and
                // shift stay on the key they were pressed on.
                for (i in 0 until event.pointerCount) {
                    val pointer = event.getPointerId(i)
                    if (pointer == spacePointer) continue
                    val key = pressed[pointer] ?: continue
                    if (key.code == -2 || key.code == -1) continue
                    val now = keyAt(event.getX(i), event.getY(i)) ?: continue
                    if (now == key) continue
                    pressed[pointer] = now
                    // Rolling to another key cancels that finger's pending long-press.
                    if (longPressPointer == pointer) handler.removeCallbacks(longPress)
                    invalidate()
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val index = event.actionIndex
                val pointer = event.getPointerId(index)

                // The lift of a slide produces the word; no key fires.
                if (swiping && pointer == swipePointer) {
                    swipePath.add(Pt(event.getX(index), event.getY(index)))
                    // Copied before endSwipe clears the shared list.
                    val path = ArrayList(swipePath)
                    endSwipe()
                    listener?.onSwipe(path)
                    return true
                }
                if (altKey != null && pointer == altPointer) {
                    val shown = altOptions[altSelected]
                    pressed.remove(pointer)
                    longPressFired = -1
                    hideAlternates()
                    // Typed as a plain key carrying the chosen character.
                    fire(Key(shown, shown.codePointAt(0)))
                    return true
                }
                // A candidate slide that never passed the threshold falls through to a normal tap.
                if (pointer == swipePointer) swipePointer = -1
                if (pointer == deletePointer) {
                    val slid = deleteSliding
                    deletePointer = -1
                    deleteSliding = false
                    stopRepeat()
                    // Delete already fired once on down. The slide asks for deletion only if at
                    // least one word was selected.
                    if (slid) listener?.onDeleteSlideEnd(deleteSlideWords > 0)
                    else listener?.onDeleteReleased()
                }
                if (pointer == spacePointer) {
                    val wasCursor = movingCursor
                    endCursorSlide()
                    // A space that moved the cursor types nothing; otherwise it fires below on
                    // lift.
                    if (wasCursor) {
                        pressed.remove(pointer)
                        invalidate(); return true
                    }
                }
                val key = pressed.remove(pointer)
                if (key != null) {
                    if (key.code == -2) stopRepeat()
                    if (longPressPointer == pointer) handler.removeCallbacks(longPress)
                    // Delete and shift fired on down; everything else fires on
                    // lift unless its long-press took over (space waited to
                    // know whether the cursor moved).
                    when {
                        key.code == -2 || key.code == -1 -> {} // fired on down
                        longPressFired != pointer -> fire(key)
                    }
                }
                if (longPressFired == pointer) longPressFired = -1
                invalidate()
            }

            MotionEvent.ACTION_CANCEL -> cancelTouches()
        }
        return true
    }

    private fun trackSwipe(event: MotionEvent, index: Int) {
        // Take every historical point so fast strokes still register the
        // keys they crossed.
        for (h in 0 until event.historySize) {
            addSwipePoint(event.getHistoricalX(index, h),
                event.getHistoricalY(index, h))
        }
        addSwipePoint(event.getX(index), event.getY(index))
        if (!swiping) {
            val start = swipePath.first()
            val here = swipePath.last()
            val (_, keyWidth) = letterGeometry()
            // The slide begins after 0.8 key widths; before the first layout there are no letter
            // cells, so a tenth of the view width is used. Example: 40 px keys give 32 px.
            val threshold = (if (keyWidth > 0f) keyWidth else width / 10f) * SWIPE_START_KEYS
            if (hypot(here.x - start.x, here.y - start.y) > threshold) {
                swiping = true
                // Clearing pressed makes sure no key fires on lift. The trail is then rebuilt from
                // the points already collected.
                pressed.clear()
                handler.removeCallbacks(longPress)
                trail.reset()
                trail.moveTo(start.x, start.y)
                for (p in swipePath) trail.lineTo(p.x, p.y)
            }
        }
        if (swiping) invalidate()
    }

    private fun addSwipePoint(x: Float, y: Float) {
        val last = swipePath.lastOrNull()
        // Points closer than 2 dp to the last one are dropped to keep the path short.
        if (last != null && hypot(x - last.x, y - last.y) < 2f * density) return
        swipePath.add(Pt(x, y))
        if (swiping) trail.lineTo(x, y)
    }

    private fun endSwipe() {
        swiping = false
        swipePointer = -1
        swipePath.clear()
        trail.reset()
        pressed.clear()
        invalidate()
    }

    private fun trackCursorSlide(x: Float) {
        if (!movingCursor) {
            // A 14 dp dead zone guards against accidental moves; the anchor then resets, so the
            // first step needs another 9 dp. Example at density 2: 28 px to start, 18 px per step.
            if (abs(x - spaceAnchorX) < CURSOR_START_DP * density) return
            movingCursor = true
            spaceAnchorX = x
        }
        val stepPx = CURSOR_STEP_DP * density
        // toInt truncates toward zero, so both directions work. At 40 px past the anchor this
        // gives 2 steps; the anchor advances 36 px and the 4 px remainder carries over.
        val steps = ((x - spaceAnchorX) / stepPx).toInt()
        if (steps != 0) {
            spaceAnchorX += steps * stepPx
            haptics?.key()
            listener?.onCursorMove(steps)
        }
    }

    private fun trackDeleteSlide(x: Float) {
        // Positive only when moving left; moving right never starts a slide.
        val leftBy = deleteAnchorX - x
        if (!deleteSliding) {
            if (leftBy < DELETE_SLIDE_START_DP * density) return
            deleteSliding = true
            stopRepeat() // the repeat mode is over; sliding owns the key now
            listener?.onDeleteSlideStart()
        }
        // Counted from the original touch point, including the start distance. Example at density
        // 2: 44 px per word, so leftBy 100 gives 2. Sliding back right lowers the count, down to
        // 0.
        val words = (leftBy / (DELETE_SLIDE_STEP_DP * density)).toInt().coerceAtLeast(0)
        if (words != deleteSlideWords) {
            deleteSlideWords = words
            haptics?.key()
            listener?.onDeleteSlide(words)
        }
    }

    private fun endCursorSlide() {
        spacePointer = -1
        movingCursor = false
    }

    private fun fire(key: Key) = listener?.onKey(key)

    private fun stopRepeat() {
        repeatingKey = null
        handler.removeCallbacks(repeat)
    }

    private fun cancelTouches() {
        if (altKey != null) hideAlternates()
        if (swiping || swipePointer != -1) endSwipe()
        pressed.clear()
        endCursorSlide()
        // Ends with false, so an interrupted slide deletes nothing.
        if (deleteSliding) listener?.onDeleteSlideEnd(false)
        deletePointer = -1
        deleteSliding = false
        stopRepeat()
        handler.removeCallbacks(longPress)
        longPressFired = -1
        invalidate()
    }

    private fun sp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)

    companion object {
        private const val BASE_ROW_HEIGHT_DP = 54f
        private const val REPEAT_DELAY_MS = 400L
        private const val REPEAT_INTERVAL_MS = 50L
        private const val ALTERNATES_DELAY_MS = 350L
        private const val CURSOR_START_DP = 14f
        private const val CURSOR_STEP_DP = 9f
        private const val SWIPE_START_KEYS = 0.8f
        // slide-delete: distance before it starts, and distance per word
        private const val DELETE_SLIDE_START_DP = 20f
        private const val DELETE_SLIDE_STEP_DP = 22f
    }
}
