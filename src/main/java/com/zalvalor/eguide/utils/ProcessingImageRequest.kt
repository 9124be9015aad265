package com.zalvalor.eguide.utils

import android.graphics.Bitmap
import android.widget.ImageView

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.zalvalor.eguide.api.ApiConstants

import timber.log.Timber

/**
 * The default of 0 for maxWidth and maxHeight means no resizing by ImageRequest.
 */
class ProcessingImageRequest(url: String, listener: Response.Listener<Bitmap>, maxWidth: Int = 0, maxHeight: Int = 0, scaleType: ImageView.ScaleType? = null, decodeConfig: Bitmap.Config? = null, errorListener: Response.ErrorListener)
    : ImageRequest(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener) {
    override fun parseNetworkResponse(response: NetworkResponse?): Response<Bitmap> {
        val parent = super.parseNetworkResponse(response)

        return parent
            .takeIf { parent.isSuccess && !parent.intermediate }
            ?.takeIf { url.contains(ApiConstants.SECTION_IMAGES) }
            ?.run {
                val bitmap = parent.result
                    ?.let { processSectionIcon(it) }
                    ?.takeIf { it != parent.result }
                if (bitmap != null)
                    // The processed bitmap is stored with the original cache entry.
                    Response.success(bitmap, parent.cacheEntry)
                else parent
            }
            ?: parent
    }

    /**
     * Image has a white or black space around the icon. Clean the colors change black
     * color to a white. Crop away the extra padding as well.
     */
    private fun processSectionIcon(inBitmap: Bitmap): Bitmap {
        // No image background, no need to process the image
        val isWithSolidColor = inBitmap.getPixel(0, 0) and MASK_COLOR.inv() != 0
        // Only icons taller than they are wide get cropped, to a square from the top.
        val needToCrop = inBitmap.height > inBitmap.width

        if (!isWithSolidColor || !needToCrop) return inBitmap

        Timber.d("Processing image")
        // createBitmap returns an immutable bitmap, so setPixel below works on a mutable copy.
        val newBmp = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.width, inBitmap.width).copy(Bitmap.Config.ARGB_8888, true)
        newBmp.let {
            for (x in 0 until it.width) {
                for (y in 0 until it.height) {
                    // Flipping the alpha bits and forcing RGB to white turns opaque pixels
                    // transparent and transparent ones opaque white.
                    it.setPixel(x, y, (inBitmap.getPixel(x, y) xor MASK_ALPHA) or MASK_COLOR)
                }
            }
        }
        return newBmp
    }
}
