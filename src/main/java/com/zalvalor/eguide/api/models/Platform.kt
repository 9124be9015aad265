/*
 * A platform model that can pass through Android Parcels; the Parcel constructor reads id, order,
 * name and slug in exactly the order writeToParcel writes them, so the two must change together.
 * The companion doubles as the CREATOR and holds the slug constants used to match disclaimers.
 */
package com.zalvalor.eguide.api.models

import android.os.Parcel
import android.os.Parcelable

class Platform(
    id: Int, order: Int,
    val name: String, val slug: String
) : BaseModel(id, order), Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun toString(): String = name

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(order)
        parcel.writeString(name)
        parcel.writeString(slug)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Platform> {
        const val PLATFORM_ALL = "all"
        const val PLATFORM_ANDROID = "android"

        override fun createFromParcel(parcel: Parcel): Platform {
            return Platform(parcel)
        }

        override fun newArray(size: Int): Array<Platform?> {
            return arrayOfNulls(size)
        }
    }
}
