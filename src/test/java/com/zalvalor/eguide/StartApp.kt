package com.zalvalor.eguide

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: does the host's part and no more. Starts the backend stand-in, then the manifest's
 * launcher activity pointed at it, and prints what the screen shows (also saved as a PNG).
 * Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = startBackend()
        val app = RuntimeEnvironment.getApplication()
        // This is the manifest's launcher activity, told to use the first backend, which
        // startBackend serves.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra(BaseActivity.EXTRA_BACKEND_URL, BuildConfig.BACKEND_URLS[0][1])
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        // Gives up after 10 s and prints the screen anyway. A screen without a progress view
        // always waits the full 10 s.
        try { waitUntil(10000) { activity.findViewById<View>(R.id.progress)?.visibility == View.GONE } } catch (e: AssertionError) { }
        val screen = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName} - ${(activity as? AppCompatActivity)?.supportActionBar?.title ?: "(logo)"}")
        visibleTexts(screen).filter { it.isNotBlank() }.forEach { println("  $it") }
        // A view not yet laid out has size 0, and createBitmap refuses a zero width or height.
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target folder must already exist.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
        backend.stop()
    }
}
