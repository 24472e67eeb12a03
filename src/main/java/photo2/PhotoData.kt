package photo2

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * A photo landscape being authored: its info, the photo and sky mask bitmaps, and where the photo
 * comes from. PhotoLandscapeHelper.loadPhoto reads the photo from [uri] when there is one (a photo
 * just picked or taken), else from [sourcePhoto]'s landscape (an edit copy), else from the
 * landscape that [landscapeInfo] names.
 */
class PhotoData(@JvmField var landscapeInfo: LandscapeInfo?, var sourcePhoto: PhotoData? = null) : Parcelable {
    /** The picked or captured photo; the savers read a new landscape's photo from it. */
    var uri: Uri? = null

    /** The saved landscape's document, set by the saver once it is written. */
    var landscapeUri: Uri? = null

    @JvmField var bitmap: Bitmap? = null
    @JvmField var mask: Bitmap? = null

    /** The photo file's raw bytes, as last read; the savers store them unchanged. */
    var sourceBytes: ByteArray? = null

    /** The photo's full size (after its rotation), before sampling. */
    var width = 0
    var height = 0
    var sampleSize = 1

    /** The full photo is wanted; otherwise it is read for editing, and a lack of memory turns editing features off. */
    var isFullSize = false
    var cropEnabled = true
    var horizonEnabled = true
    var maskEnabled = true

    // The sky eraser's names for the same things: the info, the photo, the landscape the copy edits.
    var info: LandscapeInfo?
        get() = landscapeInfo
        set(value) {
            landscapeInfo = value
        }
    val source: PhotoData? get() = sourcePhoto
    val photo: Bitmap? get() = bitmap

    /** Full-size photo pixels per loaded pixel (the horizon level is kept in full-size pixels). */
    val scale: Float get() = sampleSize.toFloat()

    /** The eraser's screens and their saved state, kept with the landscape while it is edited. */
    var extras: Bundle? = null
    var arguments: Bundle? = null
    var rotation = 0
    var thumbnail: Bitmap? = null
    var preview: Bitmap? = null

    /** Its bitmaps outlive the eraser's view model: the screen is being recreated from saved state. */
    var backupRequired = false

    /** The properties screen ends the new landscape's steps; nothing in the eraser sets it yet. */
    var isLastStep = false

    /** A landscape not saved yet: its photo still comes from the picked [uri]. */
    fun isNewLandscape(): Boolean = uri != null

    fun isNewPhoto(): Boolean = isNewLandscape()

    fun id(): String? = landscapeInfo?.id

    /** The user's own landscapes (files, documents) and new ones may be edited, not those of the app or its server. */
    fun isEditable(): Boolean {
        val id = landscapeInfo?.id ?: return false
        return id == "#temp" || LandscapeInfo.isLocal(id) && !LandscapeInfo.isAssetsUrl(id)
    }

    fun isRecycled(): Boolean = bitmap?.isRecycled == true

    /** Lets the bitmaps go. */
    fun release() {
        bitmap?.recycle()
        bitmap = null
        mask?.recycle()
        mask = null
        preview?.recycle()
        preview = null
    }

    /** Done with as the edited landscape (an edit copy takes its place and keeps it as its source): its bitmaps go. */
    fun discard() = release()

    // Parcelled: the landscape (id and manifest), the photo's uri and the flags; the bitmaps are read again.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(landscapeInfo?.id)
        out.writeString(landscapeInfo?.manifest?.serializeToString())
        out.writeString(uri?.toString())
        out.writeInt(rotation)
        out.writeInt(if (isFullSize) 1 else 0)
        out.writeParcelable(sourcePhoto, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PhotoData> {
        override fun createFromParcel(parcel: Parcel): PhotoData {
            val info = parcel.readString()?.let { id ->
                LandscapeInfo(id).also { info -> parcel.readString()?.let { info.setManifest(LandscapeManifest().apply { deserialize(it) }) } }
            }
            if (info == null) parcel.readString()
            val result = PhotoData(info)
            result.uri = parcel.readString()?.let(Uri::parse)
            result.rotation = parcel.readInt()
            result.isFullSize = parcel.readInt() == 1
            result.sourcePhoto = parcel.readParcelable(PhotoData::class.java.classLoader, PhotoData::class.java)
            return result
        }

        override fun newArray(size: Int): Array<PhotoData?> = arrayOfNulls(size)
    }
}
