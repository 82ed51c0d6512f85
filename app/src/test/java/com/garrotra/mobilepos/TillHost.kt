/*
 * Launches the real MainActivity under Robolectric against servers already listening on the ports
 * in the till.httpPort and till.socketPort properties (8085 and 8086 when unset), then dumps the
 * first screen as text and as an image. The three URLs are set before the activity is built, as
 * StandIns.start also requires before the app is created.
 */
package com.garrotra.mobilepos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garrotra.mobilepos.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The till in its host: Robolectric creates MyApp and MainActivity as Android would, against the
 * stand-in servers that start.sh runs; the visible text of the first screen is printed and a PNG
 * screenshot is saved to target/first-screen.png. Not a test: start.sh runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class TillHost {
    @Test
    fun start() {
        val port = System.getProperty("till.httpPort", "8085")
        System.setProperty("mobilepos.backend.url", "http://127.0.0.1:$port/")
        System.setProperty("mobilepos.socket.url", "http://127.0.0.1:${System.getProperty("till.socketPort", "8086")}/")
        System.setProperty("mobilepos.stripe.url", "http://127.0.0.1:$port/stripe/")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The condition is never true, so this only pumps the main looper for three seconds to let
        // start-up replies arrive.
        StandIns.waitFor(3_000) { false }
        val root = activity.window.decorView
        println("---- first screen ----")
        visibleText(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode is what makes this draw real pixels into the bitmap.
        root.draw(Canvas(bitmap))
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: app/target/first-screen.png ----")
    }

    /**
     * Skips hidden views along with their subtrees; a TextView with blank or null text falls back
     * to its hint in brackets, and yields nothing if it has neither.
     */
    private fun visibleText(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.let { "[$it]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        else -> emptyList()
    }
}
