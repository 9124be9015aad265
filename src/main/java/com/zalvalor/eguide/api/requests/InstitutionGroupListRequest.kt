/*
 * Fetches the institution group list as a GET and can save the decompressed body to a file before
 * GsonRequest parses it into InstitutionGroupListResponse. It follows the same path as
 * EGuideListRequest, with a different URL and file.
 */
package com.zalvalor.eguide.api.requests

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.paginated.InstitutionGroupListResponse
import com.zalvalor.eguide.eguide.institutionGroupListFile
import com.zalvalor.eguide.login.AccountManager
import java.io.FileOutputStream

class InstitutionGroupListRequest(urls: Backend,
                                  val context: Context,
                                  errorListener: Response.ErrorListener?,
                                  listener: (InstitutionGroupListResponse) -> Unit,
                                  accountManager: AccountManager?, val storeResponse: Boolean = false,
                                  getParams: Map<String, String>? = null)
    : GsonRequest<InstitutionGroupListResponse>(
        Request.Method.GET,
        urls.institutionGroupList,
        errorListener,
        listener,
        InstitutionGroupListResponse::class,
        accountManager,
        getParams) {

    /**
     * When storeResponse is true, this replaces context.institutionGroupListFile with the
     * gunzipped body. Each unzipData call reads response.data afresh, so parsing afterwards still
     * sees the full body.
     */
    fun saveResponse(response: NetworkResponse) {
        if (storeResponse) {
            unzipData(response).use { input ->
                FileOutputStream(context.institutionGroupListFile).use { output ->
                    input.copyTo(output)
                }
            }
        }
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<InstitutionGroupListResponse> {
        // Saving comes before parsing, so the file is written before the listener gets the result,
        // and a response with no body skips it.
        if (response != null && response.data != null) {
            saveResponse(response)
        }
        return super.parseNetworkResponse(response)
    }

}
