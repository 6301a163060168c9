package com.obneza.keyboard

/**
 * The tone settings for AI text cleanup.
 */
object AiCleanup {
    /**
     * DEFAULT_TONE is one of these entries, spelled the same.
     */
    val TONES = listOf("Super casual", "Casual", "Polite", "Professional")
    const val DEFAULT_TONE = "Casual"
}
