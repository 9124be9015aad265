/*
 * Top-level helpers for parsing and decoding base64 data URIs, recording breadcrumbs to Sentry and
 * Timber, reading JSON files with Gson, running work through AsyncTask, and building highlighted
 * search snippets. decodeBase64 relies on parseBase64, which in turn uses the shared
 * base64Pattern. decodeBase64 and readObject both log through addSimpleBreadcrumb. Apart from that
 * regex, the functions share no state.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.ArrayMap
import android.util.Base64
import android.util.Pair

import com.google.gson.JsonSyntaxException
import com.zalvalor.eguide.api.requests.GsonRequest

import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder

import java.io.File

import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KClass

import timber.log.Timber

/**
 * Group one is the MIME type, made of word characters and slashes; group two is the payload. For
 * example, "data:image/png;base64,abc" gives ("image/png", "abc").
 */
val base64Pattern = Regex("data:([\\w/]+);base64,(.+)")

fun String.isBase64(): Boolean {
    // matches requires the whole string to fit the pattern, while parseBase64 uses find and
    // accepts a match anywhere inside the string.
    return matches(base64Pattern)
}

fun String.parseBase64(): Pair<String, String>? {
    val match = base64Pattern.find(this)
    return match?.let {
        // Returns null when nothing matches, so callers must handle the absent case.
        val (meta, content) = it.destructured
        Pair(meta, content)
    }
}

/**
 * If a String value contains a Base64 content, decodes it
 * @return Decoded base64 value
 */
fun String.decodeBase64(): ByteArray {
    val parsed = parseBase64()
    return if (parsed != null) {
        val meta = parsed.first
        val content = parsed.second
        addSimpleBreadcrumb("Loading image from base64", mapOf("meta" to meta))
        Base64.decode(content, Base64.DEFAULT)
    } else {
        // Non-data-URI input fails loudly instead of returning an empty array.
        throw IllegalArgumentException("String doesn't contain Base64 string")
    }
}

fun String.parseUrl(): Uri {
    // Only spaces are percent-encoded before parsing; every other character is passed through
    // unchanged.
    return Uri.parse(this.replace(" ", "%20"))
}

/* ----------------- Logging and Analytics ---------------------------- */

fun addSimpleBreadcrumb(breadcrumb: String, data: Map<String, String>? = null) {
    val builder = BreadcrumbBuilder().setMessage(breadcrumb).setData(data)
    Sentry.getContext().recordBreadcrumb(
        builder.build()
    )
    Timber.d(breadcrumb)
}

/* ----------------- Extension functions for image convertions ---------------------------- */

fun ByteArray.asBitmap(): Bitmap {
    return BitmapFactory.decodeByteArray(this, 0, this.size)
}

/* ------------ Generic Helper functions --------------------------- */

fun <K, V> mergeMaps(vararg maps: Map<K, V>): Map<K, V> {
    // Capacity is the total of all sizes. When keys repeat, the later map's value overwrites the
    // earlier one.
    val map = ArrayMap<K, V>(maps.sumBy({ it.size }))
    maps.forEach { map.putAll(it) }

    return map
}

/**
 * Returns string representation of a Float, rounded to a specified decimal points
 */
fun Float.format(decimalPoints: Int = 2): String {
    // For example, 3.14159f.format() yields "3.14". String.format uses the default locale, so the
    // decimal separator can differ.
    val format = "%.${decimalPoints}f"
    return String.format(format, this)
}

/**
 * Parses file as a JSON class
 */
fun <T: Any> File.readObject(cls: KClass<T>): T {
    try {
        return inputStream().bufferedReader().use { GsonRequest.gson.fromJson(it, cls.java) }
    } catch (ex: JsonSyntaxException) {
        // The file is read a second time so the breadcrumb carries its raw text, and the original
        // exception is rethrown afterwards.
        addSimpleBreadcrumb("Invalid json file syntax", mapOf(
            "content" to readText(),
            "filename" to name,
            "path" to path
        ))
        throw ex
    }
}

/**
 * Use [AsyncTask] to execute block of code in background and then
 * invoke other block of code on the result, when finished
 */
fun <T: Any> doAsync(
        task: ()->T,
        errorHandler: ((Exception) -> Unit)? = null,
        resultHandler: (T)->Unit
) {
    object : AsyncTask<Unit, Unit, Any>() {
        override fun doInBackground(vararg params: Unit): Any {
            // Exceptions are returned as the result value so onPostExecute, on the main thread,
            // can route them to the right handler.
            return try {
                task()
            } catch (ex: Exception) {
                ex
            }
        }

        override fun onPostExecute(result: Any) {
            if (result is Exception) {
                // With no errorHandler, the exception is rethrown on the main thread. A task whose
                // normal value is itself an Exception also takes this branch.
                errorHandler?.invoke(result) ?: throw result
            } else {
                @Suppress("UNCHECKED_CAST")
                resultHandler(result as T)
            }
        }

    }.execute()
}

fun Context.getSharedPreferences(): SharedPreferences =
    this.getSharedPreferences("meg-eguides", Context.MODE_PRIVATE)

/* ---------------- Extension functions ------------------------------ */

fun Exception.getRootCause(): Exception {
    var current = this
    // Walks down the cause chain and stops at the last Exception, or at a cause that is not an
    // Exception, such as an Error.
    while (current.cause != null && current.cause is Exception)
        current = current.cause as Exception
    return current
}

fun <E> Collection<E>.getOnlyItem(): E? {
    // Returns null for an empty collection and for one with more than one item.
    return if (size == 1) first() else null
}

fun String.countMatches(needle: String): Int {
    // For example, "a,b,,c".countMatches(",") splits into four parts and returns 3.
    return this
            .split(needle)
            .size - 1
}

fun highlightSnippet(searchQuery: String, snippet: CharSequence): CharSequence {
    val highlightSpan = BackgroundColorSpan(Color.YELLOW)
    val searchIndex = snippet.indexOf(searchQuery, ignoreCase = true)
    // Only the first case-insensitive occurrence is highlighted.
    if (searchIndex == -1) return snippet

    val queryEndIndex = searchIndex + searchQuery.length
    val spanned = SpannableString(snippet)
    spanned.setSpan(highlightSpan, searchIndex, queryEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    return spanned
}

/**
 * Creates a snippet from the text, but centers matched query. Cuts out unnecessary content
 */
fun makeSnippet(searchQuery: String, text: String, length: Int = 120): String {
    if (text.length <= length) return text
    val queryStart = text.indexOf(searchQuery, ignoreCase = true)
    // With length 120, a 10-character query found at index 100 in 200 characters of text gives
    // additionalSpace 55, left 45 and right 165. If the query is missing, queryStart is -1 and the
    // window starts at 0.
    val additionalSpace = (length - searchQuery.length) / 2
    val left = max(queryStart - additionalSpace, 0) // TODO: what if left go beyond right size border
    val right = min(queryStart + searchQuery.length + additionalSpace, text.length)

    // The two extra slots hold the optional ellipsis marks.
    val buffer = StringBuilder(length + 2)
    if (left > 0) buffer.append("\u2026") // '...'
    buffer.append(text.substring(left, right).trim())
    if (right < text.length) buffer.append("\u2026")

    return buffer.toString()
}

fun Int.toKiloBytes(): Float {
    // For example, 2048 becomes 2.0.
    return this.toFloat() / 1024
}

fun Int.toMegaBytes(): Float {
    return this.toFloat() / 1024 / 1024
}
