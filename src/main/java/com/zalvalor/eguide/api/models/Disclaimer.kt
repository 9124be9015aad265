/*
 * A disclaimer model that Android can send in a Parcel. CREATOR rebuilds each instance through the
 * Parcel constructor, which reads the fields in the order writeToParcel writes them.
 */
package com.zalvalor.eguide.api.models

import android.os.Parcel
import android.os.Parcelable

class Disclaimer(id: Int,
                 order: Int,
                 val text: String,
                 val name: String,
                 val slug: String,
                 val platform: Platform) : BaseModel(id, order), Parcelable {

    override fun toString() = name

    /**
     * The Parcel constructor reads the fields in exactly this order, so any change here needs the
     * same change there.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeInt(id)
            writeInt(order)
            writeString(text)
            writeString(name)
            writeString(slug)
            writeParcelable(platform, flags)
        }
    }

    override fun describeContents() = 0

    /**
     * The !! throws if a string or the platform comes back null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readParcelable(Platform::class.java.classLoader)!!)

    companion object CREATOR : Parcelable.Creator<Disclaimer> {

        override fun createFromParcel(parcel: Parcel) = Disclaimer(parcel)

        override fun newArray(size: Int) = arrayOfNulls<Disclaimer>(size)
    }
}
