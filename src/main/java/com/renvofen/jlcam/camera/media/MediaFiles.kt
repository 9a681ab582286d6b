/*
 * Gson target for one page of the camera's file list.
 */
package com.renvofen.jlcam.camera.media

import com.renvofen.jlcam.camera.AlbumItem

/**
 * Storage?GetFilePage=n&type=all, e.g. {"files":[{"t":1,"n":"IMG0001.JPG","fid":"1","s":1024,"dt":1700000000}]}.
 */
class MediaFiles {
    var files: List<AlbumItem> = emptyList()
}
