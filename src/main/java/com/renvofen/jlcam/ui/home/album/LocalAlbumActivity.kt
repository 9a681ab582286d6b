/*
 * Lists the saved files in a three-column grid, read once when the screen is created. Tapping a
 * video plays its path; tapping a photo opens the preview across the photos only.
 */
package com.renvofen.jlcam.ui.home.album

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.player.ijk.AviPlayerActivity
import com.renvofen.jlcam.ui.camera.album.AlbumGridAdapter
import com.renvofen.jlcam.ui.camera.album.PreviewActivity

/** The downloaded files: a photo opens the preview, anything else the player. */
class LocalAlbumActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_album)
        setTitle(R.string.local_album)
        // Newest first, as MediaStorage sorts them. Files added later appear only when the screen
        // is recreated.
        val items = MediaStorage.getFiles(this).map { LocalMediaItem(it) }
        val recyclerView = findViewById<RecyclerView>(R.id.albumRecyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = AlbumGridAdapter { open(items, items[it]) }.apply { this.items = items }
    }

    private fun open(items: List<LocalMediaItem>, item: LocalMediaItem) {
        if (item.isPreviewVideo) {
            AviPlayerActivity.open(this, item.path)
        } else {
            // The index is taken within the photo list. For example, with photo A, video B and
            // photo C, tapping C opens photos A and C at index 1.
            val photos = items.filter { !it.isPreviewVideo }
            PreviewActivity.start(this, photos, photos.indexOf(item))
        }
    }
}
