/*
 * Parcelable snapshot of a download's state: failure and completion flags, progress, size text and
 * file path. Booleans go into the Parcel as ints, 1 for true and 0 for false, and come back as
 * true for any non-zero value.
 */
package com.dravanex.pinterestdownloader.entity

import android.os.Parcel
import android.os.Parcelable

class ResultDownload( var fail:Boolean,var complete:Boolean,var progress:Int,var currendDownloadSize:String,var path:String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (fail) 1 else 0)
        parcel.writeInt(if (complete) 1 else 0)
        parcel.writeInt(progress)
        parcel.writeString(currendDownloadSize)
        parcel.writeString(path)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcel
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<ResultDownload> {
        override fun createFromParcel(parcel: Parcel): ResultDownload {
            // Kotlin evaluates the arguments left to right, so the reads follow writeToParcel's
            // order.
            return ResultDownload(
                parcel.readInt()!=0, parcel.readInt()!=0,  parcel.readInt(),parcel.readString()!!,parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ResultDownload?> {
            return arrayOfNulls(size)
        }
    }
}
