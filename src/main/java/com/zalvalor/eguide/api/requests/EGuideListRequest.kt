/*
 * Fetches the e-guide list as a GET and can write the decompressed response body to a file before
 * GsonRequest parses it into EGuideListResponse for the listener.
 */
package com.zalvalor.eguide.api.requests

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.paginated.EGuideListResponse
import com.zalvalor.eguide.eguide.eGuideListFile
import com.zalvalor.eguide.login.AccountManager
import java.io.FileOutputStream

class EGuideListRequest(urls: Backend, val context: Context,
                        errorListener: Response.ErrorListener?,
                        accountManager: AccountManager? = null,
                        getParams: Map<String, String>? = null,
                        val storeResponse: Boolean = false,
                        listener: (EGuideListResponse) -> Unit)
    : GsonRequest<EGuideListResponse>(
        Request.Method.GET,
        urls.eGuideList,
        errorListener,
        listener,
        EGuideListResponse::class,
        accountManager,
        getParams) {


    /**
     * When storeResponse is set, this overwrites context.eGuideListFile with the decompressed
     * body. Because unzipData builds a new stream over response.data, the copy leaves the bytes
     * intact for the later parse.
     */
    fun saveResponse(response: NetworkResponse) {
        if (storeResponse) {
            unzipData(response).use { input ->
                FileOutputStream(context.eGuideListFile).use { output ->
                    input.copyTo(output)
                }
            }
        }
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<EGuideListResponse> {
        // A response without a body is not saved, and a null response still goes to the
        // superclass, which turns it into an error.
        if (response != null && response.data != null) {
            saveResponse(response)
        }
        return super.parseNetworkResponse(response)
    }
}
