/*
 * Describes one model-view event for the analytics backend: createAction maps a model's runtime
 * type to a model name, and Gson serializes the instance using the annotated JSON keys.
 */
package com.zalvalor.eguide.analytics

import com.google.gson.annotations.SerializedName
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.BaseModel
import com.zalvalor.eguide.api.models.Section

const val MODEL_NAME_EGUIDE = "eguide"
const val MODEL_NAME_SECTION = "section"
const val ACTION_VIEW = "view"

class AnalyticsEvent(
	@SerializedName("model_name")
	val modelName: String,
	@SerializedName("model_object_id")
	val objectId: Int,
	val action: String = ACTION_VIEW,
	val platforms: Array<String> = VolleySingleton.PLATFORM_TAGS
) {
	companion object {
		/**
		 * Any model that is neither a BaseEGuide nor a Section gets an empty model name, and
		 * AnalyticsTracker.trackView then sends nothing.
		 */
		fun createAction(obj: BaseModel, action: String = ACTION_VIEW): AnalyticsEvent {
			val modelName = when (obj) {
				is BaseEGuide -> MODEL_NAME_EGUIDE
				is Section -> MODEL_NAME_SECTION
				else -> ""
			}
			return AnalyticsEvent(modelName = modelName, objectId = obj.id, action = action)
		}
	}

	/**
	 * For a Section with id 12 this gives "view section(12)".
	 */
	override fun toString(): String {
		return "$action $modelName($objectId)"
	}
}
