package com.obneza.keyboard

/**
 * Where the dictated text is going.
 */
enum class WritingKind { EMAIL_BODY, EMAIL_SUBJECT, CHAT, OTHER }
