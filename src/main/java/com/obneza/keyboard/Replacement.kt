package com.obneza.keyboard

/** A text replacement rule: [find] is replaced [with]. */
data class Replacement(val find: String, val with: String)
