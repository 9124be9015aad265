/*
 * Posts username and password to the login endpoint and parses the JSON reply into LoginResponse.
 */
package com.zalvalor.eguide.api.requests

import com.android.volley.Request
import com.android.volley.Response
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.LoginResponse

class LoginRequest(urls: Backend, val username: String, val password: String, listener: (LoginResponse) -> Unit,
                   errorListener: Response.ErrorListener?)
    : GsonRequest<LoginResponse>(
        Request.Method.POST,
        urls.login,
        errorListener,
        listener,
        LoginResponse::class) {

    init {
        // The credentials go in paramMap, which becomes the POST form body, and caching is turned
        // off for this request.
        paramMap["username"] = username
        paramMap["password"] = password
        setShouldCache(false)
    }
}
