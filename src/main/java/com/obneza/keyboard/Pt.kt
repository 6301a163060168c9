package com.obneza.keyboard

/** A point in view coordinates. */
data class Pt(val x: Float, val y: Float)
