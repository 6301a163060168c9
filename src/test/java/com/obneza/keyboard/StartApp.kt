package com.obneza.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not part of the suite: the README's start command runs it. It starts SettingsActivity as the
 * launcher does and MurmurIme as the system does on a plain text field, against the stand-ins, and
 * saves a picture of each screen to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val ime = ImeHarness()
        ime.idle()
        save(settings.window.decorView, "settings.png")
        save(ime.ime.window.window!!.decorView, "keyboard.png")
    }

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target", name).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file")
    }
}
