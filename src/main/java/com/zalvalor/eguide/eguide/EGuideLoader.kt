/*
 * Loads an eGuide's content and version metadata by slug, serving it from a small in-memory cache,
 * from files saved on the device, or over the network through Volley. loadEGuideAsync is the entry
 * point: it registers the caller's callbacks under the slug, and only the first caller for a slug
 * starts work, so callers arriving at the same time share one load. Disk and network paths both
 * end in onEGuideLoaded or onEGuideError, which notify every waiting callback and then drop them.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.util.ArrayMap
import android.util.LruCache

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.analytics.AnalyticsManager
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.models.USER_LEVEL_MAX
import com.zalvalor.eguide.api.models.VERSION_DRAFT
import com.zalvalor.eguide.api.requests.EGuideContentRequest
import com.zalvalor.eguide.api.requests.EGuideCurrentVersionRequest
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.readObject

import io.sentry.Sentry

import java.io.FileNotFoundException

import timber.log.Timber

class EGuideLoader(
        val context: Context,
        val accountManager: AccountManager,
        val analytics: AnalyticsManager,
        val eGuideManager: EGuideManager) {

    private val requestQueue = VolleySingleton(context).requestQueue
    /**
     * Holds at most two slugs, because LruCache counts each entry as size 1 by default, so putting
     * a third evicts the least recently used pair.
     */
    internal val eGuideCache = LruCache<String, Pair<EGuideContent, EGuideMeta>>(2)

    /**
     * Maps each slug to the callbacks waiting on its load. A key being present means a load is in
     * flight; the key is removed when that load succeeds or fails, and all keys are cleared by
     * cancel.
     */
    private val eGuideListeners = ArrayMap<String, MutableCollection<Pair<(eGuideContent: EGuideContent, meta: EGuideMeta) -> Unit, Response.ErrorListener?>>>(1)

    fun loadEGuideMetaAsync(eGuideSlug: String, errorListener: Response.ErrorListener?, eGuideMetaListener: (EGuideMeta) -> Unit) {
        sendRequest(EGuideCurrentVersionRequest(
                urls = eGuideManager.backend,
                eGuideSlug = eGuideSlug,
                errorListener = errorListener,
                listener = {
                    Timber.d("Downloaded eGuide meta: $it")
                    eGuideMetaListener(it)
                },
                accountManager = accountManager))
    }

    fun loadSavedEGuideAsync(slug: String) {
        Timber.d("Loading saved eGuide $slug")
        doAsync({
            loadSavedEGuide(slug)
        }, { e ->
            Sentry.capture(e)
            e.printStackTrace()
            Timber.e("Failed to load eGuide from local storage. Fallback to downloading over network.")
            // Any failed disk read falls back to a non-draft network download. The callbacks
            // already registered for the slug stay in place and are served by that download.
            downloadEGuide(slug, false)
        }, {
            // Caching before notifying means a callback that calls loadEGuideAsync again for this
            // slug gets an immediate cache hit.
            eGuideCache.put(slug, it)
            it.first.trackingId?.let { analytics.addEGuideTrackingId(slug, it) }
            onEGuideLoaded(it)
        })
    }

    fun loadEGuideAsync(eGuideSlug: String, errorListener: Response.ErrorListener?, onLoadListener: (eGuideContent: EGuideContent, meta: EGuideMeta) -> Unit) {
        val pair = eGuideCache.get(eGuideSlug)
        if (pair == null) {
            val draft = eGuideManager.isDraftEGuide(eGuideSlug)

            if (eGuideListeners.containsKey(eGuideSlug)) {
                Timber.d("eGuide $eGuideSlug already loading. Adding listener to the queue")
                eGuideListeners[eGuideSlug]!!.add(Pair(onLoadListener, errorListener))
            } else {
                Timber.d("eGuide $eGuideSlug will be loaded")
                eGuideListeners.put(eGuideSlug, mutableListOf(Pair(onLoadListener, errorListener)))

                // Drafts are always fetched over the network, even when a saved copy exists.
                // Non-drafts use the saved copy whenever its content file exists.
                if (draft || !isEGuideDownloaded(eGuideSlug)) {
                    downloadEGuide(eGuideSlug, draft)
                } else {
                    loadSavedEGuideAsync(eGuideSlug)
                }

            }
        } else {
            // On a cache hit the listener runs right away on the caller's thread and is never
            // registered, so errorListener is not used.
            onLoadListener(pair.first, pair.second)
        }
    }


    internal fun onEGuideLoaded(content: Pair<EGuideContent, EGuideMeta>) {
        // Callbacks are looked up by the slug stored inside the loaded content, not by the slug
        // the caller passed in.
        val slug = content.first.slug
        Timber.d("eGuide finished loading: ${content}. Notifying ${eGuideListeners[slug]?.size} listeners.")
        eGuideListeners[slug]?.forEach {
            it.first(content.first, content.second)
        }
        // Removing the entry after notifying lets a later load for this slug start fresh instead
        // of queueing behind a finished one.
        eGuideListeners.remove(slug)
    }

    private fun onEGuideError(eGuideSlug: String, error: VolleyError) {
        Timber.d("eGuide loading error: ${error}. Notifying ${eGuideListeners[eGuideSlug]?.size} listeners.")
        eGuideListeners[eGuideSlug]?.forEach {
            // Callers that passed no error listener are skipped.
            it.second?.onErrorResponse(error)
        }
        eGuideListeners.remove(eGuideSlug)
    }

    private fun downloadEGuide(eGuideSlug: String, draft : Boolean) {
        val errorListener = Response.ErrorListener {
            onEGuideError(eGuideSlug, it)
        }

        if(draft){
            // Drafts skip the current-version request; their metadata is built here from the
            // backend's draft version with the maximum user level.
            val version = eGuideManager.backend.getEguideDraftVersion(eGuideSlug)
            downloadContent(eGuideSlug, errorListener, EGuideMeta(version, VERSION_DRAFT, USER_LEVEL_MAX, ""))
        } else {
            // Non-drafts need two requests in sequence, the current-version metadata and then the
            // content at meta.url. A failure at either step reaches onEGuideError.
            loadEGuideMetaAsync(eGuideSlug, errorListener) { downloadContent(eGuideSlug, errorListener, it) }
        }
    }

    private fun downloadContent(eGuideSlug: String, errorListener: Response.ErrorListener, meta: EGuideMeta) {
        Timber.d("Downloading eGuide: $eGuideSlug")

        sendRequest(EGuideContentRequest(
                url = meta.url,
                errorListener = errorListener,
                listener = {
                    Timber.d("Downloaded eGuide content: $it")
                    eGuideCache.put(eGuideSlug, Pair(it, meta))
                    it.trackingId?.let { analytics.addEGuideTrackingId(eGuideSlug, it) }
                    onEGuideLoaded(Pair(it, meta))
                },
                accountManager = accountManager))
    }

    fun sendRequest(request: Request<*>) {
        // Tagging every request with this loader lets cancel() drop all of them at once, together
        // with the listeners waiting on them.
        request.tag = this
        requestQueue.add(request)
    }

    fun cancel() {
        // Cached content is kept. Callbacks registered before this call are never notified,
        // because their requests are cancelled and the map is emptied.
        requestQueue.cancelAll(this)
        eGuideListeners.clear()
    }

    fun isEGuideDownloaded(eGuideSlug: String): Boolean {
        // Only the content file is checked, so loadSavedEGuide can still fail while reading the
        // meta file.
        return context.getEGuideContentFile(eGuideSlug).exists()
    }

    fun loadSavedEGuide(eGuideSlug: String): Pair<EGuideContent, EGuideMeta> {
        if (isEGuideDownloaded(eGuideSlug)) {
            return Pair(context.getEGuideContentFile(eGuideSlug).readObject(EGuideContent::class),
                    context.getEGuideMetaFile(eGuideSlug).readObject(EGuideMeta::class))
        } else {
            throw IllegalStateException("eGuide $eGuideSlug is not downloaded")
        }
    }

    fun checkContentUpdate(eGuideSlug: String, updateListener: (meta: EGuideMeta) -> Unit) {
        doAsync({
            context.getEGuideMetaFile(eGuideSlug).readObject(EGuideMeta::class).versionNumber
        }, {
            // A missing meta file just means nothing was saved, so it is not reported. On any
            // error the remote version is never checked.
            if (it !is FileNotFoundException) {
                Sentry.capture(it)
                it.printStackTrace()
            }
        }, { localVersion ->
            loadEGuideMetaAsync(eGuideSlug, Response.ErrorListener { }) { meta ->
                // Notify only when the remote version is newer than the saved one
                if (localVersion < meta.versionNumber) {
                    // For example, a saved version 3 and a remote version 4 passes the remote meta
                    // here. Errors from the metadata request are ignored by the empty error
                    // listener.
                    updateListener(meta)
                }
            }
        })
    }

    fun removeFromCache(eGuideSlug: String): Pair<EGuideContent, EGuideMeta>? {
        // Returns the removed pair, or null if the slug was not cached. Loads already in flight
        // are unaffected and will cache their result again.
        return eGuideCache.remove(eGuideSlug)
    }

}
