package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

/**
 * Base model. Provides an ID that uniquely identifies a
 * given model, and an [order] property that allows for ordered lists.
 */
abstract class BaseModel(val id: Int, val order: Int, @SerializedName("site_domain") val siteDomain: String? = null) {

    override fun hashCode() = id

    /**
     * Equality uses the id only, so two BaseModel subclasses with the same id compare equal.
     * hashCode returns the id to stay consistent with this.
     */
    override fun equals(other: Any?) = other is BaseModel && this.id == other.id

    override fun toString() = "${javaClass.simpleName} $id"
}
