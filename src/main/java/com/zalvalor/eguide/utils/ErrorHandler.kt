/*
 * Volley error listener that writes a readable message into a TextView and makes it visible. It
 * then passes the error to an optional wrapped listener. The secondary constructors adapt a Kotlin
 * lambda or look the TextView up in an Activity.
 */
package com.zalvalor.eguide.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.R

open class ErrorHandler(private val tvError: TextView, val wrapped: Response.ErrorListener? = null) : Response.ErrorListener {
	val context: Context = tvError.context

	/**
	 * Turns the lambda into a Response.ErrorListener so the primary constructor can store one
	 * type.
	 */
	constructor(tvError: TextView, wrapped: ((VolleyError) -> Unit)?) : this(tvError, wrapped?.let { block -> Response.ErrorListener(block) })

	/**
	 * The Activity's content view must already contain a TextView with this id, defaulting to
	 * R.id.tvError.
	 */
	constructor(
		activity: Activity, @IdRes tvError: Int = R.id.tvError,
		wrapped: ((VolleyError) -> Unit)? = null
	) : this(activity.findViewById<TextView>(tvError), wrapped)

	fun showError(msg: CharSequence) {
		tvError.text = msg
		tvError.visibility = View.VISIBLE
	}

	override fun onErrorResponse(error: VolleyError) {
		showError(error.parseNetworkError(context))
		wrapped?.onErrorResponse(error)
	}
}
