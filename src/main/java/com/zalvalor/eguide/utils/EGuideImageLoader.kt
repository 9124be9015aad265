/*
 * Extends Volley's ImageLoader so callers can receive Drawables instead of bitmap containers.
 * getDrawable adapts a plain callback into an ImageListener. On a cache miss ImageLoader calls
 * makeImageRequest, which builds a ProcessingImageRequest. That request's outcome is routed back
 * through the loader's success and error handlers under the same cache key.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader

class EGuideImageLoader(queue: RequestQueue, imageCache: ImageCache, val context: Context) :
	ImageLoader(queue, imageCache) {

	fun getDrawable(
		url: String,
		listener: (Drawable) -> Unit,
		errorListener: Response.ErrorListener?,
		maxWidth: Int = 0,
		maxHeight: Int = 0,
		scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_INSIDE
	) {
		get(
			url, object : ImageListener {
				override fun onResponse(response: ImageContainer?, isImmediate: Boolean) {
					// Calls that carry no bitmap, such as an immediate cache miss, are skipped, so
					// the listener only receives real images.
					response?.bitmap?.let {
						listener(BitmapDrawable(context.resources, it))
					}
				}

				override fun onErrorResponse(error: VolleyError) {
					error.printStackTrace()
					errorListener?.onErrorResponse(error)
				}
			}, maxWidth, maxHeight, scaleType
		)
	}

	/**
	 * RGB_565 uses no alpha channel. Routing both outcomes through cacheKey lets the loader fill
	 * its cache and notify every listener waiting on that key.
	 */
	override fun makeImageRequest(
		requestUrl: String,
		maxWidth: Int,
		maxHeight: Int,
		scaleType: ImageView.ScaleType?,
		cacheKey: String?
	): Request<Bitmap> = ProcessingImageRequest(
		requestUrl, { response -> onGetImageSuccess(cacheKey, response) },
		maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565,
		{ error -> onGetImageError(cacheKey, error) }) // Tells ImageLoader that request has failed.
}
