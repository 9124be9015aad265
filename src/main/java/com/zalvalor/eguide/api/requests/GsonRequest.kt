/*
 * A generic Volley request that sends shared headers and decodes the JSON body into an object of
 * the given class, gunzipping it first when the response says so. The constructor fills the header
 * and parameter maps. For GET, getUrl turns the parameters into a query string, while getParams
 * exposes the same map for POST bodies. parseNetworkResponse builds the object, and
 * deliverResponse passes it to the listener unless the request was canceled.
 */
package com.zalvalor.eguide.api.requests

import android.util.ArrayMap
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.login.AccountManager
import io.sentry.Sentry
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.zip.GZIPInputStream
import kotlin.reflect.KClass
import timber.log.Timber

open class GsonRequest<T : Any>(
        method: Int = Request.Method.GET,
        url: String,
        errorListener: Response.ErrorListener? = null,
        private val listener: (T) -> Unit,
        private val cls: KClass<T>,
        accountManager: AccountManager? = null,
        getParams: Map<String, String>? = null) : Request<T>(method, url, errorListener) {

    companion object {
        /**
         * One Gson instance is shared by every request and uses the API's date format for Date
         * fields.
         */
        val gson: Gson = GsonBuilder().setDateFormat(ApiConstants.DATETIME_FORMAT).create()
    }

    /**
     * This map is left public so subclasses can add parameters, as LoginRequest does in its init.
     */
    val paramMap: MutableMap<String, String> = ArrayMap<String, String>()
    private val headerMap: MutableMap<String, String> = ArrayMap<String, String>()

    init {
        // Only a logged-in account adds an Authorization header. authorize can still set one
        // later, because getHeaders returns this live map.
        if (accountManager != null && accountManager.isLoggedIn()) {
            authorize(accountManager.getAuthString())
        }
        headerMap[VolleySingleton.HTTP_USER_AGENT] = VolleySingleton.USER_AGENT_STRING
        headerMap[VolleySingleton.HTTP_ACCEPT_ENCODING] = VolleySingleton.ENCODING_GZIP
        headerMap[VolleySingleton.HTTP_PAGINATOR] = ApiConstants.PAGINATOR_LEGACY
        if (getParams != null)
            paramMap.putAll(getParams)
    }

    override fun getCacheKey(): String {
        // Adding the auth string and encoding to the key stops cached responses for different
        // users or encodings from being served to each other.
        var cacheKey = super.getCacheKey()
        headerMap[VolleySingleton.HTTP_AUTHORIZATION]?.apply {
            cacheKey += "[Authorization=$this]"
        }
        headerMap[VolleySingleton.HTTP_ACCEPT_ENCODING]?.apply {
            cacheKey += "[Accept-Encoding=$this]"
        }
        return cacheKey
    }

    protected fun unzipData(response: NetworkResponse): InputStream {
        var data: InputStream = ByteArrayInputStream(response.data)
        response.headers?.apply {
            // Gzip is undone only when Content-Encoding exactly matches ENCODING_GZIP, and any
            // other body is returned as read.
            if (get("Content-Encoding") == VolleySingleton.ENCODING_GZIP) {
                data = GZIPInputStream(data)
            }
        }
        return data
    }

    private fun getResponseObject(response: NetworkResponse): T {
        // VolleySingleton.CHARSET_UTF8 is used when the headers name no charset.
        val charset = HttpHeaderParser.parseCharset(response.headers, VolleySingleton.CHARSET_UTF8)
        val reader = InputStreamReader(unzipData(response), charset)
        val data = gson.fromJson(reader, cls.java)
        reader.close()
        return data
    }

    override fun getUrl(): String {
        val url = super.getUrl()
        if (method == Request.Method.GET && paramMap.isNotEmpty()) {
            val urlParams = StringBuilder(url)
            // Each pair is URL-encoded and followed by '&', so {page=2} on base URL u gives
            // u?page=2&.
            urlParams.append("?")
            for ((key, value) in paramMap) {
                urlParams.append(URLEncoder.encode(key, paramsEncoding))
                        .append("=")
                        .append(URLEncoder.encode(value, paramsEncoding))
                        .append("&")
            }
            return urlParams.toString()
        }
        return url
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<T> {
        if (response == null) {
            return Response.error(VolleyError("No response from server"))
        }
        // The response's cache headers decide how long Volley may reuse this parsed result.
        return Response.success(getResponseObject(response), HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
        Sentry.capture(volleyError)
        Timber.e("Response: $volleyError")
        // When the error carries response data, its body is decompressed the same way and logged
        // as text.
        volleyError?.networkResponse?.data?.apply {
            val responseBody = unzipData(volleyError.networkResponse).bufferedReader().use { it.readText() }
            Timber.e("Response body: $responseBody")
        }
        return super.parseNetworkError(volleyError)
    }

    override fun deliverResponse(response: T) {
        if (!isCanceled)
            listener.invoke(response)
    }

    override fun getParams(): MutableMap<String, String> {
        return paramMap
    }

    override fun getHeaders(): MutableMap<String, String> {
        return headerMap
    }

    fun authorize(authString: String) {
        headerMap[VolleySingleton.HTTP_AUTHORIZATION] = authString
    }

}
