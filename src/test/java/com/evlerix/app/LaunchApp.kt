package com.evlerix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app: MainActivity as the launcher starts it, then a screenshot of its window with any
 * dialog window drawn over it. Run with `mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false`
 * while stubs/ runs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class LaunchApp {
    @Test
    fun launch() {
        AppHost.prepare()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.settle(5000)
        val shot = activity.window.decorView.drawToBitmap()
        val canvas = Canvas(shot)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            val view = dialog.window!!.decorView
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.drawBitmap(view.drawToBitmap(), at[0].toFloat(), at[1].toFloat(), null)
        }
        val out = File("target/screenshots/main-activity.png").absoluteFile.apply { parentFile.mkdirs() }
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity screenshot: $out")
        AppHost.release()
    }
}
