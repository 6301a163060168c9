package com.obneza.keyboard

/**
 * One parsed voice command: the action and how many times to repeat it.
 */
data class VoiceCommand(
    val kind: CommandKind,
    val count: Int = 1,
)
