/*
 * Describes one device file and carries it between activities as a Parcelable. When MainActivity
 * builds it, id and path hold the same absolute path. file makes a File from path, or gives null
 * when path is null.
 */
package com.zenvizo.xtreamproiptv.ndplayer.models

import android.os.Parcel
import android.os.Parcelable
import java.io.File

/**
 * A video or audio file of the device; type is "type_video" or "type_audio".
 */
class FileModel(
    val id: String?,
    val type: String?,
    val title: String?,
    val path: String?,
    val folderName: String?,
    var position: Long = 0
) : Parcelable {

    val file: File?
        get() = path?.let { File(it) }

    /**
     * Reads the fields in the order writeToParcel writes them; changing one order needs the same
     * change in the other.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readLong()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(type)
        dest.writeString(title)
        dest.writeString(path)
        dest.writeString(folderName)
        dest.writeLong(position)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<FileModel> {
        override fun createFromParcel(parcel: Parcel): FileModel = FileModel(parcel)
        override fun newArray(size: Int): Array<FileModel?> = arrayOfNulls(size)
    }
}
