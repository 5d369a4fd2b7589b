/*
 * Holds one media item's title, name, size, URL and kind (VIDEO or IMAGE) so it can travel in a
 * Parcel. The secondary constructor and writeToParcel must keep the same field order, because
 * Parcel values carry no names.
 */
package com.dravanex.pinterestdownloader.entity

import android.os.Parcel
import android.os.Parcelable

class PinterestObject(var title: String, var name: String, var width: Int, var height: Int, var url: String, var type: Int) : Parcelable {

    /**
     * Reads in writeToParcel's order: three strings and three ints, interleaved as written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt()) {
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(name)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeString(url)
        parcel.writeInt(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val VIDEO = 1
        const val IMAGE = 2
        @JvmField
        val CREATOR: Parcelable.Creator<PinterestObject> = object : Parcelable.Creator<PinterestObject> {
            override fun createFromParcel(parcel: Parcel): PinterestObject {
                return PinterestObject(parcel)
            }

            override fun newArray(size: Int): Array<PinterestObject?> {
                return arrayOfNulls(size)
            }
        }
    }
}
