/*
 * Adds the institution, access-request email fields, public flag and keywords to the shared guide
 * fields, which it passes up to BaseEGuide.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

/**
 * The super call reorders the arguments: actionBarColorString comes after trackingId here but
 * before appIcon in BaseEGuide.
 */
open class EGuide(id: Int, order: Int,
                  loginRequired: Boolean,
                  name: String,
                  slug: String,
                  val institution: Institution,
                  @SerializedName("access_request_email_address")
                  val accessRequestEmailAddress: String?,
                  @SerializedName("access_request_email_body")
                  val accessRequestEmailBody: String,
                  @SerializedName("access_request_email_subject")
                  val accessRequestEmailSubject: String,
                  homeBannerImage: String?,
                  actionBarLogo: String?,
                  appIcon: String?,
                  trackingId: String?,
                  actionBarColorString: String?,
                  @SerializedName("public_app")
                  val publicApp: Boolean = false,
                  val keywords:String? = null,
                  iconShape: String = EGuideContent.ICON_SHAPE_CIRCLE
) : BaseEGuide(id, order, loginRequired, name, slug, homeBannerImage, actionBarLogo, actionBarColorString, appIcon, trackingId, iconShape) {

    /**
     * Builds a guide with id 0, empty strings, a default Institution and null images, tracking id
     * and color, so publicApp is false and the icon shape is circle.
     */
    constructor() : this(0, 0, false, "", "",
            Institution(), "", "", "", null, null, null,
            null, null)
}
