/*
 * Fetches one e-guide's content with a GET to a caller-supplied URL and hands the Gson-parsed
 * EGuideContent to the listener.
 */
package com.zalvalor.eguide.api.requests

import com.android.volley.Request
import com.android.volley.Response
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.login.AccountManager

/**
 * A logged-in accountManager adds its Authorization header.
 */
class EGuideContentRequest(url: String,
                           errorListener: Response.ErrorListener?,
                           listener: (EGuideContent) -> Unit, accountManager: AccountManager?)
    : GsonRequest<EGuideContent>(
        Request.Method.GET,
        url,
        errorListener,
        listener,
        EGuideContent::class,
        accountManager)
