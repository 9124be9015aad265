package com.zalvalor.eguide

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.utils.doAsync
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.io.File
import java.net.URI
import java.time.Duration

/** A fresh copy of the backend stand-in's data, for a test to change. */
fun copyBackendData(): File = kotlin.io.path.createTempDirectory("backend-data").toFile().also {
    File(System.getProperty("backend.data")).copyRecursively(it, overwrite = true)
}

/**
 * The backend stand-in on the port BuildConfig.BACKEND_URLS names. The VolleySingleton of an
 * earlier test's application is dropped, since its queue would read that application's storage.
 */
fun startBackend(data: File = copyBackendData()): BackendServer {
    VolleySingleton.instance = null
    // The port comes from the same URL the app is built to use.
    return BackendServer(data, URI(BuildConfig.BACKEND_URLS[0][1]).port).apply { start() }
}

/**
 * Lets the background work the test queued finish first: AsyncTask runs one task at a time for the
 * whole JVM, and a task left waiting on a response that no later test delivers would stall them all.
 */
fun BackendServer.stopAfterBackgroundWork() {
    // The server stops even when draining times out, so the port is free for the next test.
    try {
        drainBackgroundWork()
    } finally {
        stop()
    }
}

/** Waits until the background work queued so far, and what it posts back, has run. */
fun drainBackgroundWork() {
    var drained = false
    // AsyncTask runs one task at a time, so once this empty task's callback sets the flag, the
    // earlier work and what it posted have run.
    doAsync({}) { drained = true }
    waitUntil { drained }
}

/** Runs the block on another thread and returns its result (Room refuses the main thread). */
fun <T> offMain(block: () -> T): T {
    var result: T? = null
    // join makes the result visible here. A block that returns null gives null despite the cast.
    Thread { result = block() }.apply { start() }.join()
    @Suppress("UNCHECKED_CAST") return result as T
}

/** The texts of the shown TextViews under the view, in layout order. */
fun visibleTexts(v: View): List<String> = if (!v.isShown) listOf() else if (v is TextView) listOf(v.text.toString())
    else if (v is ViewGroup) (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) } else listOf()

/**
 * Lets the main looper deliver (Volley and AsyncTask answer there) until the condition holds; the
 * looper's clock moves with real time, so delayed posts (Volley's image batching) run too.
 */
fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        // The condition is checked only after the looper has run, so pending posts are delivered
        // even when it already holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        // The sleep lets background threads, such as the server's and AsyncTask's, move on between
        // passes.
        Thread.sleep(10)
    }
    throw AssertionError("condition not met within $timeoutMs ms")
}
