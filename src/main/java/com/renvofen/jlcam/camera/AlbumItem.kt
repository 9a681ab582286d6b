/*
 * Album entry for a camera media file that serves both the album list and the media previewer.
 * Short JSON keys fill its serialized fields. Identity rests on fid alone.
 */
package com.renvofen.jlcam.camera

import android.content.Context
import android.text.format.Formatter

import com.google.gson.annotations.SerializedName
import com.renvofen.jlcam.ui.camera.album.AlbumItemView
import com.renvofen.jlcam.ui.media.PreviewItem

class AlbumItem : AlbumItemView.ItemData, PreviewItem {

    @SerializedName("t")
    var type: Int = 0
    @SerializedName("n")
    var fileName: String =""
        get() = "_${modifiyTime}_${field}"

    @SerializedName("fid")
    var fid: String = ""

    /**
     * 专属于预览的数据
     */
    var coverUrl: String = ""

    var fileUrl:String = ""

    var filePath:String = ""

    @SerializedName("s")
    var size: Long = 0

    @SerializedName("dt")
    var modifiyTime: Long = 0

    var itemPosition = 0

    override fun getSizeText(context: Context): String {
        return Formatter.formatFileSize(context, size)
    }

    override fun getImage(): String {
        return coverUrl
    }

    var select = false
    override fun isChecked(): Boolean = select

    /**
     * 是否已下载到本地
     */
    var downloaded = false
    override fun isDownload(): Boolean {
        return downloaded
    }

    override fun getPreviewCoverUrl(): String {
        // Videos preview their cover image and photos preview the file itself.
        return if (isPreviewVideo()){
            coverUrl
        }else {
            fileUrl
        }
    }

    override fun getPath(): String {
        return filePath
    }

    override fun getPreviewUrl(): String {
        return fileUrl
    }

    override fun isPreviewVideo(): Boolean {
        return type == CameraApi.MEDIA_TYPE_VIDEO
    }

    /**
     * Two items with the same fid are equal even if their type, URLs or selection state differ, so
     * sets and list lookups match by fid.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is AlbumItem){
            fid == other.fid
        }else{
            false
        }

    }

    override fun hashCode(): Int = fid.hashCode()


}
