package com.obneza.keyboard

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound call to typeEmoji on the given receiver. A receiver that isn't a MurmurIme fails the cast
 * on invoke.
 */
internal class MurmurImeTogglePanelWanted2(receiver: Any) : FunctionReferenceImpl(
    1, receiver,
    MurmurIme::class.java, "typeEmoji",
    "typeEmoji(Ljava/lang/String;)V", 0,
), (String) -> Unit {
    override operator fun invoke(emoji: String) = (boundReceiver as MurmurIme).typeEmoji(emoji)
}
