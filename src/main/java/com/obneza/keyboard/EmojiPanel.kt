/*
 * Builds, in code, a vertical panel with an emoji grid above a 44 dp bar that holds an ABC button,
 * a scrollable tab strip and a backspace button. Tab 0 shows the list returned by recents, and tab
 * i shows Emojis.CATEGORIES[i - 1]. select() is where the shown list is replaced, the other tabs
 * dimmed, the empty-state text toggled and the grid adapter notified. Every touch handler calls
 * onTap before its own callback. Until refresh() or a tab tap runs, shown is empty and the grid
 * has no cells.
 */
package com.obneza.keyboard

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The emoji grid with its category tabs and bottom bar, built in code.
 */
class EmojiPanel(
    context: Context,
    private val recents: () -> List<String>,
    private val onEmoji: (String) -> Unit,
    private val onBackspace: () -> Unit,
    private val onClose: () -> Unit,
    private val onTap: () -> Unit,
) : LinearLayout(context) {

    /**
     * Sits over the grid in the same FrameLayout; select() makes it visible only when the shown
     * list is empty, e.g. the recents tab with no recents.
     */
    private val empty = TextView(context).apply {
        text = context.getString(R.string.emoji_no_recents)
        setTextColor(context.getColor(R.color.status_fg))
        gravity = Gravity.CENTER
        visibility = GONE
    }
    /**
     * Backing list for the adapter; only select() reassigns it, and it is never changed in place.
     */
    private var shown: List<String> = emptyList()
    /**
     * Tab index: 0 is recents and any i from 1 up maps to category i - 1.
     */
    private var selected = 0
    private val tabs = mutableListOf<TextView>()
    private val adapter = object : BaseAdapter() {
        override fun getCount() = shown.size
        override fun getItem(position: Int) = shown[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses the recycled view when it is a TextView; otherwise creates a cell 48 dp tall
            // that fills its column width.
            val cell = convertView as? TextView ?: TextView(context).apply {
                textSize = 26f
                gravity = Gravity.CENTER
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    context.dp(48),
                )
            }
            cell.text = shown[position]
            return cell
        }
    }

    init {
        orientation = VERTICAL

        val grid = GridView(context).apply {
            // Column count follows panel width; e.g. at 360 dp, 46 dp columns give 7 columns, and
            // STRETCH_COLUMN_WIDTH spreads the leftover 38 dp across them.
            numColumns = GridView.AUTO_FIT
            columnWidth = context.dp(46)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            adapter = this@EmojiPanel.adapter
            selector = context.getDrawable(R.drawable.bg_suggestion)
            // The position indexes into the current shown list, which is the data the adapter is
            // displaying.
            setOnItemClickListener { _, _, position, _ ->
                onTap()
                onEmoji(shown[position])
            }
        }
        // Zero height with weight 1 makes the grid area take all the height left above the bottom
        // bar.
        addView(
            FrameLayout(context).apply {
                addView(grid)
                addView(empty)
            },
            LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f),
        )

        // Category tabs — clock first for recents, then one tab per category icon.
        val tabStrip = LinearLayout(context).apply { orientation = HORIZONTAL }
        (listOf("\ud83d\udd58") + Emojis.CATEGORIES.map { it.icon }).forEachIndexed { i, icon ->
            tabs += TextView(context).apply {
                text = icon
                textSize = 20f
                gravity = Gravity.CENTER
                setPadding(context.dp(8), 0, context.dp(8), 0)
                // Each listener captures its own i, so tab 0 selects recents and later tabs select
                // their category.
                setOnClickListener { onTap(); select(i) }
            }
            tabStrip.addView(tabs.last(), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        }
        val nav = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(0, context.dp(4), 0, 0)
            // ABC closes the panel; backspace stays within reach while browsing.
            addView(context.barButton("ABC") { onTap(); onClose() }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
            // Weight 1 gives the tab strip the width left between the ABC and 56 dp backspace
            // buttons, and the scroll view makes tabs beyond that width reachable.
            addView(
                HorizontalScrollView(context).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(tabStrip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
                },
                LayoutParams(0, LayoutParams.MATCH_PARENT, 1f),
            )
            addView(
                context.iconButton(R.drawable.ic_backspace, R.string.desc_backspace) { onTap(); onBackspace() },
                LayoutParams(context.dp(56), LayoutParams.MATCH_PARENT),
            )
        }
        addView(nav, LayoutParams(LayoutParams.MATCH_PARENT, context.dp(44)))
    }

    /** Shows the recents tab, or the first category when there are no recents. */
    fun refresh() {
        // Uses index 1, the first category, when recents is empty; select() then calls recents() a
        // second time.
        select(if (recents().isEmpty()) 1 else 0)
    }

    private fun select(index: Int) {
        selected = index
        // Valid indexes run from 0 to CATEGORIES.size, matching the clock tab plus one tab per
        // category.
        shown = if (index == 0) recents() else Emojis.CATEGORIES[index - 1].emojis
        tabs.forEachIndexed { i, tab -> tab.alpha = if (i == selected) 1f else 0.45f }
        empty.visibility = if (shown.isEmpty()) VISIBLE else GONE
        // Makes the GridView query getCount and getView again for the new list.
        adapter.notifyDataSetChanged()
    }
}
