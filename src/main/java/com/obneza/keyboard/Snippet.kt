package com.obneza.keyboard

/** A saved text, inserted by typing its trigger. */
data class Snippet(val trigger: String, val text: String)
