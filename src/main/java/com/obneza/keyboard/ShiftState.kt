/*
 * The shift key's three states: off, on, and locked.
 */
package com.obneza.keyboard

enum class ShiftState { OFF, ON, LOCKED }
