package com.obneza.keyboard

/**
 * One key of a layout. [code] is the character typed, or a special key (see [KeyLayouts]); code 0
 * is a spacer. [secondary] holds the long-press alternates, its first character shown as a hint.
 */
class Key(
    val label: String,
    val code: Int,
    val weight: Float = 1f,
    val iconRes: Int = 0,
    val secondary: String = "",
) {
    val icon: Int get() = iconRes
    val alternates: String get() = secondary
    val isSpacer: Boolean get() = code == 0

    /** Shift, delete, enter and the page keys. */
    val isModifier: Boolean get() = code < 0
}
