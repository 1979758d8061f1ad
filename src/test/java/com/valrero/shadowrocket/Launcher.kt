package com.valrero.shadowrocket

import android.graphics.Bitmap
import com.valrero.shadowrocket.AppTestSupport.texts
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start (README): Robolectric hosts the app. Opens the launcher screen, or with -Dmenu=ID the screen
 * that its menu item opens, writes target/screenshot.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        var screen = AppTestSupport.launch().get()
        System.getProperty("menu")?.let {
            shadowOf(screen).clickMenuItem(screen.resources.getIdentifier(it, "id", screen.packageName))
            screen = AppTestSupport.next(screen)
        }
        AppTestSupport.waitFor(3) { false }
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen ${screen.javaClass.simpleName}: ${texts(view)}")
        ShadowToast.getLatestToast()?.let { println("Toast: ${it.view?.let(::texts) ?: ShadowToast.getTextOfLatestToast()}") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog: ${texts(it.window!!.decorView)}") }
    }
}
