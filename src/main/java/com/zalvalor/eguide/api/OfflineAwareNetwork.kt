/*
 * A Volley network layer that answers image requests from already downloaded files when such a
 * file exists. It sends every other request, and any image with no local copy, through the given
 * HTTP stack.
 */
package com.zalvalor.eguide.api

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HttpStack
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.ImageRequest
import com.zalvalor.eguide.eguide.getDownloadedImageFile

class OfflineAwareNetwork(val context: Context, httpStack: HttpStack = HurlStack()) : BasicNetwork(httpStack) {
    override fun performRequest(request: Request<*>): NetworkResponse {
        if (request is ImageRequest) {
            // Check for an offline cached version of this image.
            val localImageFile = context.getDownloadedImageFile(request.url)
            if (localImageFile.exists()) {
                // Use the offline cached version.
                return NetworkResponse(localImageFile.readBytes())
            }
        }
        return super.performRequest(request)
    }
}
