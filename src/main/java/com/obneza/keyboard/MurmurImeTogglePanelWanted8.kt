package com.obneza.keyboard

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same as MurmurImeTogglePanelWanted4: a bound, argument-free call to closePanel on a MurmurIme.
 */
internal class MurmurImeTogglePanelWanted8(receiver: Any) : FunctionReferenceImpl(
    0, receiver,
    MurmurIme::class.java, "closePanel",
    "closePanel()V", 0,
), () -> Unit {
    override operator fun invoke() = (boundReceiver as MurmurIme).closePanel()
}
