/*
 * Holds the shared Volley request queue, image memory cache and image loader, plus extensions that
 * load network images into an ImageView, an ActionBar logo or a TextView compound drawable.
 * Creating the class stores it in the companion's instance, and getInstance returns that stored
 * object or makes one from the application context. The three properties are lazy: the first
 * imageLoader access creates the queue and the cache, and the queue starts dispatching as soon as
 * it is built.
 */
package com.zalvalor.eguide.api

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.app.ActionBar
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.DiskBasedCache
import com.zalvalor.eguide.utils.EGuideImageLoader
import com.zalvalor.eguide.utils.LruImageCache
import java.io.File

class VolleySingleton(context: Context) {
    init {
        // getInstance never assigns instance itself, so this line is what makes later calls reuse
        // the object; any direct construction replaces the shared instance.
        instance = this
    }
    companion object {
        const val HTTP_200_OK = 200
        const val HTTP_400_REQUEST_ERROR = 400
        const val HTTP_401_UNAUTHORIZED = 401
        const val HTTP_404_NOT_FOUND = 404
        const val HTTP_500_SERVER_ERROR = 500

        const val HTTP_PAGINATOR = "x-paginator"
        const val HTTP_AUTHORIZATION = "Authorization"
        const val HTTP_CACHE_CONTROL = "cache-Control"
        const val HTTP_USER_AGENT = "User-Agent"
        const val HTTP_ACCEPT_ENCODING = "Accept-Encoding"

        const val CHARSET_UTF8 = "utf-8"
        const val ENCODING_GZIP = "gzip"

        /**
         * The Android release is added when the companion is first loaded, for example "MEG/6.1.1
         * (Android 13)".
         */
        val USER_AGENT_STRING = "MEG/6.1.1 (Android ${Build.VERSION.RELEASE})"
        val PLATFORM_TAGS = arrayOf("android-app")

        var instance: VolleySingleton? = null
        fun getInstance(context: Context): VolleySingleton {
            // applicationContext is used so the stored object does not keep the caller's own
            // context.
            return instance ?: VolleySingleton(context.applicationContext)
        }
    }

    val imageCache: LruImageCache by lazy {
        LruImageCache()
    }

    val requestQueue: RequestQueue by lazy {
        // Responses are cached on disk under cacheDir/volley. OfflineAwareNetwork lets downloaded
        // images skip the network, and start() launches the dispatchers so queued requests run.
        RequestQueue(DiskBasedCache(File(context.cacheDir, "volley")),
                     OfflineAwareNetwork(context)).apply { start() }
    }

    val imageLoader: EGuideImageLoader by lazy {
        // Reading this property also builds requestQueue and imageCache if they do not exist yet.
        EGuideImageLoader(requestQueue, imageCache, context)
    }
}

/**
 * These indices follow the left, top, right, bottom order of TextView.compoundDrawables.
 */
internal const val DRAWABLE_LEFT = 0
internal const val DRAWABLE_TOP = 1
internal const val DRAWABLE_RIGHT = 2
internal const val DRAWABLE_BOTTOM = 3

internal fun ImageView.setNetworkImage(imageLoader: EGuideImageLoader, url: String, errorListener: Response.ErrorListener?,
                                       maxWidth: Int =0, maxHeight:Int =0,
                                       scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER, @ColorInt tintColor: Int?=null,
                                       onFinishedListener: ((Drawable) -> Unit)? = null) {
    imageLoader.getDrawable(url, { drawable ->
        tintColor?.let { drawable.setTint(it) }
        setImageDrawable(drawable)
        // Called only after the drawable has been set on the view.
        onFinishedListener?.invoke(drawable)
    }, errorListener, maxWidth, maxHeight, scaleType)
}

internal fun ActionBar.setNetworkLogo(imageLoader: EGuideImageLoader, url: String, errorListener: Response.ErrorListener?,
                       maxWidth: Int =0, maxHeight:Int =0,
                       scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER) {
    imageLoader.getDrawable(url, { drawable ->
        setLogo(drawable)
        setDisplayShowHomeEnabled(true)
        // or and and are infix calls of equal precedence, read left to right: the logo flag is
        // added, then the title flag is cleared, whatever else was set.
        setDisplayOptions(displayOptions or ActionBar.DISPLAY_USE_LOGO and ActionBar.DISPLAY_SHOW_TITLE.inv())

    }, errorListener, maxWidth, maxHeight, scaleType)
}

/**
 * location must be 0 to 3, or the write into the four-slot array throws.
 */
internal fun TextView.setNetworkCompoundDrawable(imageLoader: EGuideImageLoader, url: String, location: Int = DRAWABLE_TOP,
                       maxWidth: Int =0, maxHeight:Int =0,
                                                 @ColorInt tintColor: Int?=null, errorListener: Response.ErrorListener?=null) {
    // compoundDrawables is read inside the callback so the other three slots keep whatever they
    // hold when the image arrives; with no errorListener, failures only print a stack trace.
    imageLoader.getDrawable(url, { drawable ->
        val imageDrawables = compoundDrawables
        tintColor?.let { drawable.setTint(it) }
        imageDrawables[location] = drawable
        setCompoundDrawablesWithIntrinsicBounds(imageDrawables[DRAWABLE_LEFT], imageDrawables[DRAWABLE_TOP],
                imageDrawables[DRAWABLE_RIGHT], imageDrawables[DRAWABLE_BOTTOM])

    }, errorListener ?: Response.ErrorListener { e -> e.printStackTrace() }, maxWidth, maxHeight, ImageView.ScaleType.FIT_CENTER)
}
