package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

/**
 * Holds the configuration of push notifications for the eGuide.
 */
data class PushConfig(
    @SerializedName("app_key")
    val appKey: String,
    @SerializedName("app_client_secret")
    val appSecret: String
)
