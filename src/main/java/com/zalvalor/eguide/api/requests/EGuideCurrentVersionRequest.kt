/*
 * Asks the backend for an e-guide's current version metadata, using the URL that
 * Backend.getEguideCurrentVersion builds from the slug, and GsonRequest parses the JSON body into
 * EGuideMeta.
 */
package com.zalvalor.eguide.api.requests

import com.android.volley.Request
import com.android.volley.Response
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.login.AccountManager

class EGuideCurrentVersionRequest(urls: Backend,
                                  eGuideSlug: String,
                                  errorListener: Response.ErrorListener?,
                                  listener: (EGuideMeta) -> Unit, accountManager: AccountManager?)
    : GsonRequest<EGuideMeta>(
        Request.Method.GET,
        urls.getEguideCurrentVersion(eGuideSlug),
        errorListener,
        listener,
        EGuideMeta::class,
        accountManager)
