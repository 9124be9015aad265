/*
 * Holds a name and text pair that can be passed between activities as a Parcelable, built from a
 * Disclaimer, an Information or a parcel. writeToParcel writes name then text, and the parcel
 * constructor reads them in that same order, so the two must change together.
 */
package com.zalvalor.eguide.information

import android.os.Parcel
import android.os.Parcelable
import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.api.models.Information

data class SimpleInformation(val name: String, val text: String) : Parcelable {

    /**
     * A null string read for either field throws NullPointerException.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!) {
    }

    constructor(disclaimer: Disclaimer) : this(disclaimer.name, disclaimer.text)
    constructor(information: Information) : this(information.name, information.text)

    override fun toString(): String {
        return name
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(text)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SimpleInformation> {
        override fun createFromParcel(parcel: Parcel): SimpleInformation {
            return SimpleInformation(parcel)
        }

        override fun newArray(size: Int): Array<SimpleInformation?> {
            return arrayOfNulls(size)
        }
    }

}
