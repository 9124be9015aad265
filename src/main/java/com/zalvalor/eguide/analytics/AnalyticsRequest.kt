/*
 * Volley POST request that sends one AnalyticsEvent as a JSON body to the current backend's
 * analytics endpoint; the response is discarded and failures are only logged.
 */
package com.zalvalor.eguide.analytics

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.requests.GsonRequest

import timber.log.Timber

class AnalyticsRequest(backend: Backend, val event: AnalyticsEvent) :
		Request<Unit>(Method.POST, backend.analytics, { error ->
			// Errors without a server response (e.g. no connection) carry no body
			val data = error.networkResponse?.data
			if (data != null) {
				Timber.e(data.decodeToString())
			}
		}) {

	// Low priority lets the queue dispatch other pending requests ahead of analytics posts.
	override fun getPriority(): Priority {
		return Priority.LOW
	}

	// The response body is ignored; success carries Unit and no cache entry.
	override fun parseNetworkResponse(response: NetworkResponse): Response<Unit> {
		return Response.success(Unit, null)
	}

	override fun getHeaders(): MutableMap<String, String> {
		return mutableMapOf(VolleySingleton.HTTP_USER_AGENT to VolleySingleton.USER_AGENT_STRING)
	}

	override fun getBody(): ByteArray {
		// A view of Section 12 serializes as
		// {"model_name":"section","model_object_id":12,"action":"view","platforms":[...]}, using
		// the annotated names for the first two fields.
		val json = GsonRequest.gson.toJson(event)
		return json.encodeToByteArray()
	}

	override fun deliverResponse(response: Unit) {}

	override fun getBodyContentType(): String {
		return "application/json"
	}
}
