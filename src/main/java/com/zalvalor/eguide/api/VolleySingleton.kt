package com.zalvalor.eguide.api

import android.content.Context
import android.os.Build
import com.android.volley.RequestQueue
import com.android.volley.toolbox.DiskBasedCache
import com.zalvalor.eguide.utils.EGuideImageLoader
import com.zalvalor.eguide.utils.LruImageCache
import java.io.File

class VolleySingleton(context: Context) {
    /**
     * Each construction overwrites the shared instance, which getInstance then returns.
     */
    init {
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

        val USER_AGENT_STRING = "MEG/6.1.1 (Android ${Build.VERSION.RELEASE})"
        val PLATFORM_TAGS = arrayOf("android-app")

        var instance: VolleySingleton? = null
        fun getInstance(context: Context): VolleySingleton {
            // The application context is used so the singleton does not hold on to an activity.
            return instance ?: VolleySingleton(context.applicationContext)
        }
    }

    val imageCache: LruImageCache by lazy {
        LruImageCache()
    }

    val requestQueue: RequestQueue by lazy {
        // The queue is built and started on first use; cached responses go to a "volley" folder in
        // the cache directory.
        RequestQueue(DiskBasedCache(File(context.cacheDir, "volley")),
                     OfflineAwareNetwork(context)).apply { start() }
    }

    val imageLoader: EGuideImageLoader by lazy {
        EGuideImageLoader(requestQueue, imageCache, context)
    }
}
