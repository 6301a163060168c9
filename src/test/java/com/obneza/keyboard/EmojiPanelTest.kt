/*
 * Exercises the emoji panel through ImeHarness. Tapping the smiley label opens the panel, a tap on
 * a GridView cell types that emoji, and category labels switch the grid. One test checks that a
 * typed emoji comes first in the recents shown when the panel is reopened. The other checks that
 * backspace removes a two-unit emoji such as the heart with its variation selector as one
 * character.
 */
package com.obneza.keyboard

import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmojiPanelTest {
    /**
     * Depth-first search that returns the first GridView anywhere in the tree, or null when there
     * is none, so the !! at each call fails the test.
     */
    private fun grid(v: View): GridView? = v as? GridView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { grid(g.getChildAt(it)) } }

    @Test
    fun emojiFromACategoryIsTypedAndComesFirstInRecents() {
        val h = ImeHarness()
        val decor = h.ime.window.window!!.decorView
        h.click("\ud83d\ude00")
        // No recents yet: the panel opens on the first category.
        val emoji = Emojis.CATEGORIES[0].emojis[2]
        grid(decor)!!.performItemClick(null, 2, 2)
        h.idle()
        assertEquals(emoji, h.text)
        h.click("ABC")
        assertTrue(h.ime.keyboard.isAttachedToWindow)
        h.click("\ud83d\ude00")
        // Position 0 of the reopened grid is the emoji typed before, so the panel now opens on
        // recents.
        assertEquals(emoji, grid(decor)!!.adapter.getItem(0))
    }

    @Test
    fun deleteRemovesTheWholeCharacterBeforeTheCursor() {
        val h = ImeHarness()
        h.edit.setText("hi ")
        h.edit.setSelection(3)
        h.click("\ud83d\ude00")
        val decor = h.ime.window.window!!.decorView
        h.click("\ud83d\udc36")
        grid(decor)!!.performItemClick(null, 1, 1)
        h.click("\u2764\ufe0f")
        grid(decor)!!.performItemClick(null, 0, 0)
        assertEquals("hi \ud83d\udc31\u2764\ufe0f", h.text)
        val delete = ArrayList<View>()
        decor.findViewsWithText(delete, h.ime.getString(R.string.desc_backspace), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        delete.single().performClick()
        assertEquals("hi \ud83d\udc31", h.text)
    }
}
