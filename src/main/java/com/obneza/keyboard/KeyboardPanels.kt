package com.obneza.keyboard

import android.content.Context
import android.view.Gravity
import android.widget.ImageButton
import android.widget.TextView

/** Converts a dp value to pixels. */
internal fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

/** Text button drawn in the key style. */
internal fun Context.barButton(label: String, onClick: () -> Unit) = TextView(this).apply {
    text = label
    textSize = 15f
    setTextColor(getColor(R.color.key_fg))
    gravity = Gravity.CENTER
    setBackgroundResource(R.drawable.bg_key)
    // dp truncates, so 14 dp at density 2.625 is 36.75, giving 36 px.
    setPadding(dp(14), 0, dp(14), 0)
    setOnClickListener { onClick() }
}

/** Icon button drawn in the key style. */
internal fun Context.iconButton(icon: Int, description: Int, onClick: () -> Unit) = ImageButton(this).apply {
    setImageResource(icon)
    // Tints the icon with the key text colour so it matches barButton.
    setColorFilter(getColor(R.color.key_fg))
    setBackgroundResource(R.drawable.bg_key)
    contentDescription = getString(description)
    setOnClickListener { onClick() }
}
