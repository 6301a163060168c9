package com.obneza.keyboard

import android.widget.GridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmojiPanelTest {
    @Test
    fun emojiFromACategoryIsTypedAndComesFirstInRecents() {
        val h = ImeHarness()
        h.click("\ud83d\ude00")
        val grid = generateSequence(listOf(h.ime.window.window!!.decorView)) { level ->
            level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.orEmpty() }
                .takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<GridView>().first()
        // No recents yet: the panel opens on the first category.
        val emoji = Emojis.CATEGORIES[0].emojis[2]
        grid.performItemClick(null, 2, 2)
        h.idle()
        assertEquals(emoji, h.text)
        assertEquals(emoji, MurmurSettings(h.ime).recentEmojis.first())
        h.click("ABC")
        assertTrue(h.ime.keyboard.isAttachedToWindow)
    }
}
