package com.renvofen.jlcam.ui.home.album

import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.player.ijk.AviPlayerActivity
import com.renvofen.jlcam.ui.camera.album.AlbumItemView
import com.renvofen.jlcam.ui.camera.album.PreviewActivity

/** The downloaded files: a photo opens the preview, anything else the player. */
class LocalAlbumActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_album)
        setTitle(R.string.local_album)
        val items = MediaStorage.getFiles(this).map { LocalMediaItem(it) }
        val recyclerView = findViewById<RecyclerView>(R.id.albumRecyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = items.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(AlbumItemView(parent.context)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = items[position]
                (holder.itemView as AlbumItemView).setData(item)
                holder.itemView.setOnClickListener { open(items, item) }
            }
        }
    }

    private fun open(items: List<LocalMediaItem>, item: LocalMediaItem) {
        if (item.isPreviewVideo) {
            AviPlayerActivity.open(this, item.path)
        } else {
            val photos = items.filter { !it.isPreviewVideo }
            PreviewActivity.start(this, photos, photos.indexOf(item))
        }
    }
}
