package com.renvofen.jlcam.ui.media

/** Supplies MediaPreviewFragment's items and handles its delete and print requests. */
interface DataSourceDelegate {
    fun getMediaList(): List<PreviewItem>

    fun getCurrentIndex(): Int

    /** Called once the last item has been deleted. */
    fun onEmpty()

    /** Calls block only when the item is gone. */
    fun deleteMedia(url: String, block: (Boolean) -> Unit)

    fun onPrint(path: String, fid: String)
}
