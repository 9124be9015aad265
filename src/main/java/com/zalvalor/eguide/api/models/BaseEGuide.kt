/*
 * Holds the guide data shared by the guide models. Gson fills the properties from the snake_case
 * JSON keys given in SerializedName. id and order go up to BaseModel, so two guides with the same
 * id are equal.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

open class BaseEGuide(id: Int, order: Int,
                      @SerializedName("login_required")
                      val loginRequired: Boolean,
                      val name: String,
                      val slug: String,
                      @SerializedName("home_banner_image")
                      val homeBannerImage: String?,
                      @SerializedName("nav_bar_icon")
                      val actionBarLogo: String?,
                      @SerializedName("nav_bar_color")
                      val actionBarColorString: String?,
                      @SerializedName("app_icon")
                      val appIcon: String?,
                      @SerializedName("ga_tracking_id")
                      val trackingId: String?,
                      @SerializedName("home_screen_icon_shape")
                      val iconShape: String = EGuideContent.ICON_SHAPE_CIRCLE
) : BaseModel(id, order) {

    /**
     * Shows the guide's name instead of BaseModel's class-name-and-id text.
     */
    override fun toString() = name
}
