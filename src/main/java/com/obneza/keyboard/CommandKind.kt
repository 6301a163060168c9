package com.obneza.keyboard

/** The actions a spoken editing command can run. */
enum class CommandKind {
    DELETE_THAT, DELETE_WORDS, BACKSPACE, NEW_LINE, NEW_PARAGRAPH, ENTER,
    SELECT_ALL, UNDO, REDO, COPY, CUT, PASTE, CLEAR_ALL,
}
