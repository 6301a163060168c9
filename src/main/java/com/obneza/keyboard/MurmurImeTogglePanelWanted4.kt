package com.obneza.keyboard

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound, argument-free call to closePanel. A receiver that isn't a MurmurIme fails the cast.
 */
internal class MurmurImeTogglePanelWanted4(receiver: Any) : FunctionReferenceImpl(
    0, receiver,
    MurmurIme::class.java, "closePanel",
    "closePanel()V", 0,
), () -> Unit {
    override operator fun invoke() = (boundReceiver as MurmurIme).closePanel()
}
