/*
 * Decides which Backend the app talks to. It builds the configured backends from BuildConfig name
 * and URL pairs and keeps the user's choice in the private "backend" SharedPreferences. It also
 * maps model objects to a backend through their siteDomain. getBackendForUrl prefers a configured
 * backend whose baseUrl matches exactly and otherwise builds one with getBackend. currentBackend
 * is rebuilt from preferences on every read, so a value stored by setCurrentBackend is seen on the
 * next read.
 */
package com.zalvalor.eguide.api

import android.content.Context
import android.content.SharedPreferences
import com.zalvalor.eguide.BuildConfig
import com.zalvalor.eguide.api.models.BaseModel
import timber.log.Timber

class ApiManager(context: Context) {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("backend", Context.MODE_PRIVATE);

    /**
     * Each entry is read as index 0 for the name and index 1 for the base URL, so every entry
     * needs at least two elements.
     */
    val backends: Array<Backend> = BuildConfig.BACKEND_URLS.map { backendUrl ->
         getBackend(baseUrl = backendUrl[1], name = backendUrl[0])
    }.toTypedArray()

    /**
     * Must stay below backends: getBackendForUrl reads backends during construction, and declaring
     * this first would read it before it is set.
     */
    val defaultBackend = getBackendForUrl("https://eguides.zalvalor.com")

    fun setCurrentBackend(backend: Backend)  {
        sharedPreferences.edit()
            .putString(PREF_SELECTED_BACKEND, backend.baseUrl)
            .putString(PREF_SELECTED_BACKEND_NAME, backend.name)
            .commit()
        Timber.d("Backend changed to $backend")
    }

    val currentBackend: Backend get() {
        val baseUrl = sharedPreferences.getString(PREF_SELECTED_BACKEND, "https://eguides.zalvalor.com")!!
        // A missing name stays null, so getBackend derives the name from the URL.
        val name = sharedPreferences.getString(PREF_SELECTED_BACKEND_NAME, null)
        return getBackend(baseUrl = baseUrl, name = name)
    }

    fun getBackendForUrl(url: String): Backend {
        // See if there's a backend w/a matching baseUrl.
        backends.forEach {
            // Plain string equality: a trailing slash or a different scheme counts as no match and
            // falls through to getBackend.
            if (it.baseUrl == url) {
                return it
            }
        }

        return getBackend(url)
    }

    fun getBackendForObj(obj: BaseModel): Backend {
        val domain = obj.siteDomain
        return if (domain != null) {
            val baseUrl = "https://$domain"
            val backend = getBackendForUrl(baseUrl)
            Timber.d("Backend for $baseUrl: $backend")
            backend
        } else {
            defaultBackend
        }
    }
}

const val PREF_SELECTED_BACKEND = "selected-backend"
const val PREF_SELECTED_BACKEND_NAME = "selected-backend-name"
