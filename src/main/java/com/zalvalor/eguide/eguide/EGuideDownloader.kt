/*
 * Downloads an eGuide's metadata, then the content it points to, then every image that content
 * references, writing each payload to disk and recording it through the DAO so it can be deleted
 * later. The metadata and content downloads block the calling thread one after the other. Images
 * are all queued first, and their futures are then awaited in order so progress can be reported. A
 * single cancelled flag is reset at the start of downloadEGuide and set by cancel. It is checked
 * before and inside requests, and throws CancelledException when set. deleteEGuideContent works on
 * its own, on an AsyncTask, removing the recorded files and DAO rows.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.os.AsyncTask
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.RequestFuture
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.db.DownloadedContentDao
import com.zalvalor.eguide.db.entities.DownloadedContent
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.login.EGuideUserData
import com.zalvalor.eguide.utils.format
import com.zalvalor.eguide.utils.toMegaBytes
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import kotlin.reflect.KClass

class EGuideDownloader(
        val urls: Backend,
        val context: Context,
        val accountManager: AccountManager,
        val requestQueue: RequestQueue,
        val dao: DownloadedContentDao
) {
    /**
     * Shared by every download started from this instance; once set, the next checkCancelled call
     * aborts the work with CancelledException.
     */
    private var cancelled = false

    /**
     * Blocks until the request finishes and returns the parsed object plus the number of bytes
     * written to saveLocation; the DAO row is added only after the future yields a result.
     */
    private fun <T : Any> download(eGuideSlug: String, url: String, cls: KClass<T>, saveLocation: File): Pair<T, Int> {
        checkCancelled()
        val future = RequestFuture.newFuture<T>()
        var size = 0
        val request = object : GsonRequest<T>(
                Request.Method.GET,
                url,
                future, {
            future.onResponse(it)
        }, cls, accountManager) {
            override fun parseNetworkResponse(response: NetworkResponse?): Response<T> {
                checkCancelled()
                // Save the raw payload to disk before it is parsed
                if (response != null) {
                    unzipData(response).use({ inputStream ->
                        FileOutputStream(saveLocation).use { inputStream.copyTo(it) }
                                .apply {
                                    // copyTo returns the copied byte count as a Long, so a payload
                                    // above Int.MAX_VALUE bytes would wrap when converted here.
                                    size += toInt()
                                }
                    })
                }
                return super.parseNetworkResponse(response)
            }
        }
        // Together with setShouldCache(false), Volley neither serves nor stores a cached copy, so
        // each call fetches the file anew.
        request.headers[VolleySingleton.HTTP_CACHE_CONTROL] = "no-cache"
        requestQueue.add(request.setShouldCache(false))

        // Any request error is thrown from get, which skips the DAO record below.
        val result = future.get()
        dao.addContent(DownloadedContent(eGuideSlug, saveLocation, url, size))
        return Pair(result, size)
    }

    /**
     * Queues the request and returns at once, so many images download concurrently; the caller
     * gets the byte count from the future.
     */
    private fun downloadImage(eGuideSlug: String, url: String, saveLocation: File): RequestFuture<Int> {
        val future = RequestFuture.newFuture<Int>()
        val request = object : Request<Int>(Request.Method.GET, url, future) {
            override fun deliverResponse(response: Int) {
                future.onResponse(response)
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<Int> {
                checkCancelled()
                saveLocation.parentFile.mkdirs()
                // Deleting first makes an existing copy be replaced rather than kept.
                saveLocation.delete()
                saveLocation.writeBytes(response.data)
                dao.addContent(DownloadedContent(eGuideSlug, saveLocation, url, response.data.size))
                // A null cache entry means nothing is stored in Volley's cache for this response.
                return Response.success(response.data.size, null)
            }
        }
        requestQueue.add(request)
        return future
    }

    fun downloadEGuide(eGuideSlug: String, skipExistingImages: Boolean, progressListener: (BaseEGuide, Int, Int) -> Unit): EGuideContent {
        cancelled = false
        val eGuideDir = context.getEGuideDir(eGuideSlug)
        eGuideDir.mkdirs()

        // Metadata must come first because its url field gives the location of the content file.
        val (meta, metaSize) = download(eGuideSlug, urls.getEguideCurrentVersion(eGuideSlug), EGuideMeta::class, context.getEGuideMetaFile(eGuideSlug))

        val (content, contentSize) = download(eGuideSlug, meta.url, EGuideContent::class, context.getEGuideContentFile(eGuideSlug))

        var imageDownloadSize = 0

        val imagesDir = context.imagesDir

        val futures = ArrayList<RequestFuture<Int>>(50)

        content.actionBarLogo?.let {
            val future = downloadEGuideImage(imagesDir, skipExistingImages, eGuideSlug, it)
            if (future != null) futures.add(future)
        }
        content.homeBannerImage?.let {
            val future = downloadEGuideImage(imagesDir, skipExistingImages, eGuideSlug, it)
            if (future != null) futures.add(future)
        }
        // Superuser data is passed so sections hidden from normal users still get their images
        // fetched.
        content.getAllSections(EGuideUserData(superuser = true)).forEach { section ->
            section.iconUrl?.let {
                val future = downloadEGuideImage(imagesDir, skipExistingImages, eGuideSlug, it)
                if (future != null) futures.add(future)
            }
            section.images.forEach { image ->
                val future = downloadEGuideImage(imagesDir, skipExistingImages, eGuideSlug, image.image)
                if (future != null) futures.add(future)
            }
        }

        // Progress is reported before each wait, so with 3 images the listener sees 0/3, 0/3, 1/3,
        // 2/3 and never 3/3.
        progressListener(content, 0, futures.size)
        futures.forEachIndexed({ idx, future ->
            progressListener(content, idx, futures.size)
            // Futures are awaited in queue order, so a slow early image delays progress even if
            // later ones have already finished.
            imageDownloadSize += future.get()
        })

        Timber.d("Downloaded ${(metaSize + contentSize + imageDownloadSize).toMegaBytes().format()}mb for eGuide $content")
        return content
    }

    /**
     * Returns null when the image is skipped; the relative image path is used both for the URL and
     * for the file under imagesDir.
     */
    private fun downloadEGuideImage(imagesDir: File, skipExistingImages: Boolean, eGuideSlug: String, image: String): RequestFuture<Int>? {
        checkCancelled()
        val imageUrl = urls.prependBaseUrl(image)
        val imageSaveLocation = File(imagesDir, image)
        // A path such as "../x.png" resolves outside imagesDir and is skipped, as is one that
        // resolves to imagesDir itself.
        if (!isInsideDir(imagesDir, imageSaveLocation)) {
            Timber.w("Skipping image $image outside of ${imagesDir.path}")
            return null
        }
        if (imageSaveLocation.exists()) {
            Timber.d("$image already downloaded")
            // Without skipExistingImages an existing file is downloaded again and overwritten.
            if (skipExistingImages) return null
        }
        return downloadImage(eGuideSlug, imageUrl, imageSaveLocation)
    }

    fun deleteEGuideContent(eGuideSlug: String, onDeletedListener: (() -> Unit)?) {
        object : AsyncTask<String, Void, Int>() {
            override fun doInBackground(vararg params: String): Int {
                var result = 0
                // The freed size is the sum of the recorded sizes, counted whether or not the file
                // delete succeeds.
                dao.getEGuideUniqueContent(params[0]).forEach({
                    Timber.d("Deleting $it")
                    File(it.path).delete()
                    dao.removeContent(it)
                    result += it.size
                })
                return result
            }

            override fun onPostExecute(result: Int) {
                super.onPostExecute(result)
                Timber.d("Freed ${result.toMegaBytes().format()}mb by deleting eGuide $eGuideSlug")
                // The listener is not called when nothing was freed, for example when no content
                // was recorded for the slug.
                if (result > 0) {
                    onDeletedListener?.invoke()
                }
            }
        }.execute(eGuideSlug)
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        val baseDir = dir.canonicalFile
        val target = file.canonicalFile
        // File.startsWith compares whole path segments, so "/data/images2/a" is not treated as
        // inside "/data/images".
        return target != baseDir && target.startsWith(baseDir)
    }

    private fun checkCancelled() {
        if (cancelled) {
            Timber.d("Download cancelled.")
            throw CancelledException()
        }
    }

    fun cancel() {
        Timber.d("Cancelling download operation...")
        // Only sets the flag; work in progress stops at its next checkCancelled call.
        cancelled = true
    }

    class CancelledException : Exception("Download cancelled")
}
