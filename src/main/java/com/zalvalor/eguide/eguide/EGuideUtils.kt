/*
 * Maps eGuide data to on-device files and builds launcher entry points for eGuides. Storage paths
 * all hang off the app's internal files directory: each eGuide's folder holds meta.json and
 * content.json, downloaded images go under img, and the eGuide and institution-group lists sit at
 * the root. For launchers, it makes an Intent that opens HomeActivity for one eGuide slug, plus an
 * icon that is either downloaded from the backend or generated from the eGuide's color and
 * initial. Pinned and dynamic shortcuts combine the two, building icons in doAsync's background
 * block and handing the result to a callback.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.os.Build

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.IconCompat

import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.RequestFuture
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiManager
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.generateSimpleLauncherIcon
import com.zalvalor.eguide.utils.parseColor

import io.sentry.Sentry

import java.io.File

const val IMAGE_DIR = "img"
const val EGUIDE_LIST_FILENAME = "eguides-list.json"
const val INSTITUTION_GROUP_LIST_FILENAME = "institution-groups-list.json"
const val EGUIDE_META_FILENAME = "meta.json"
const val EGUIDE_CONTENT_FILENAME = "content.json"

val Context.rootDir: File
    get() = filesDir

/**
 * Each eGuide gets a folder named by its slug directly under the files directory.
 */
fun Context.getEGuideDir(eGuideSlug: String) = File(rootDir, eGuideSlug)

val Context.imagesDir: File
    get() = File(rootDir, IMAGE_DIR)

fun Context.getEGuideMetaFile(eGuideSlug: String) =
    File(getEGuideDir(eGuideSlug), EGUIDE_META_FILENAME)

fun Context.getEGuideContentFile(eGuideSlug: String) =
    File(getEGuideDir(eGuideSlug), EGUIDE_CONTENT_FILENAME)

/**
 * Creates a new ApiManager on each call just to read the current backend's base URL.
 */
fun Context.getDownloadedImageFile(url: String): File {
    val baseUrl = ApiManager(this).currentBackend.baseUrl
    // Strips the base URL so images from the current backend keep only their path below it: for
    // base "B" and url "B/media/x.png", the file is "/media/x.png" resolved under imagesDir. Any
    // other URL is used whole as the relative path.
    val filename = if (url.startsWith(baseUrl)) {
        url.substring(baseUrl.length)
    } else {
        url
    }
    return File(imagesDir, filename)
}

val Context.eGuideListFile: File
    get() = File(rootDir, EGUIDE_LIST_FILENAME)

val Context.institutionGroupListFile: File
    get() = File(rootDir, INSTITUTION_GROUP_LIST_FILENAME)

fun createEGuideLauncherIntent(context: Context, eGuide: BaseEGuide): Intent {
    // The slug extra names the eGuide to open, and FLAG_ACTIVITY_CLEAR_TASK asks for the existing
    // task to be cleared before HomeActivity starts.
    return Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        .setClass(context, HomeActivity::class.java)
        .putExtra(BaseActivity.EXTRA_EGUIDE_SLUG, eGuide.slug)
}

fun createEGuideIcon(context: Context, eGuide: BaseEGuide): IconCompat {
    if (eGuide.appIcon != null) {
        // prependBaseUrl can yield null, in which case the generated icon is used.
        val appIconUrl = eGuide.appIcon.prependBaseUrl(ApiManager(context).currentBackend)
        if (appIconUrl != null) {
            try {
                // This blocks on a network download, so it must not run on the main thread; both
                // callers here run it inside doAsync's background block.
                return IconCompat.createWithBitmap(downloadEGuideIcon(context, appIconUrl))
            } catch (e: Exception) {
                e.printStackTrace()
                Sentry.capture(e)
                // Allow the function to continue with the generated launcher icon.
            }
        }
    }
    // Fall back to programmatically generate a launcher icon based on the action bar color
    // and the first letter of the eGuide's name
    val color = (eGuide.actionBarColorString?.parseColor()
        ?: ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
    // Only the first character is used, upper-cased, so a name "anatomy" gives "A".
    val iconLetter = eGuide.name[0].toString().toUpperCase()
    return IconCompat.createWithAdaptiveBitmap(
        generateSimpleLauncherIcon(
            context,
            iconLetter,
            color
        )
    )
}

// Uses Volley to synchronously download the eGuide icon image from the API.
// Should be run in the background. This function will throw an exception, so be
// sure to handle this!
private fun downloadEGuideIcon(context: Context, url: String): Bitmap {
    // The future acts as both the success and the error listener, so get() either returns the
    // bitmap or throws the request's error.
    val requestFuture = RequestFuture.newFuture<Bitmap>()
    val size = context.resources.getDimensionPixelSize(R.dimen.adaptive_icon_size)
    // Width and height are capped at the adaptive icon size, and the two nulls leave the scale
    // type and bitmap config unset.
    val request = ImageRequest(url, requestFuture, size, size, null, null, requestFuture)
    VolleySingleton.getInstance(context).requestQueue.add(request)
    // get() has no timeout, so the calling thread waits until Volley finishes or fails.
    return requestFuture.get()
}

fun addEGuideLauncherShortcut(context: Context, eGuide: EGuideContent, showLauncher: Boolean = true) {
    doAsync({
        // Download errors are already caught inside createEGuideIcon, so this block still yields
        // the generated icon when the download fails.
        createEGuideIcon(context, eGuide)
    }) { icon ->
        val pinShortcutInfo = ShortcutInfoCompat.Builder(context, eGuide.slug)
            .setShortLabel(eGuide.name)
            .setIntent(createEGuideLauncherIntent(context, eGuide))
            .setIcon(icon)
            .build()

        // Returns false when the launcher cannot pin shortcuts, and the null means no callback is
        // sent once pinning succeeds.
        val shortcutAdded = ShortcutManagerCompat.requestPinShortcut(context, pinShortcutInfo, null)
        // Only before Android O, only after a successful request, and only when showLauncher is
        // true, the home screen is brought to the front.
        if (shortcutAdded && Build.VERSION.SDK_INT < Build.VERSION_CODES.O && showLauncher) {
            // Show Android's default launcher
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(startMain)
        }
    }
}

/**
 * Replace the app's dynamic shortcuts with shortcuts for the first eGuides in the list.
 */
fun updateEGuideAppShortcuts(context: Context, eGuides: List<BaseEGuide>) {
    // Build the shortcuts on the background thread
    doAsync(
        {
            // Takes at most MAX_EGUIDE_SHORTCUTS eGuides from the front: with 7 eGuides and a
            // limit of 4, indexes 0 to 3 become shortcuts, and a shorter list is used whole.
            eGuides.subList(0, eGuides.size.coerceAtMost(MegApplication.MAX_EGUIDE_SHORTCUTS)).map { eGuide ->
                ShortcutInfo.Builder(context, eGuide.slug)
                    .setShortLabel(eGuide.name)
                    .setIntent(createEGuideLauncherIntent(context, eGuide))
                    .setIcon(createEGuideIcon(context, eGuide).toIcon())
                    .build()
            }
        },
        { e ->
            e.printStackTrace()
            // Errors while building shortcuts are logged and reported, and the existing dynamic
            // shortcuts are left as they are.
            Sentry.capture(e)
        },
        { shortcuts ->
            // Finally, add the generated shortcuts on the main thread
            context.getSystemService(ShortcutManager::class.java).dynamicShortcuts = shortcuts
        }
    )
}
