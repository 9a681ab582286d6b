/*
 * Binds a list of ItemData to AlbumItemView cells; replacing items redraws the whole grid.
 */
package com.renvofen.jlcam.ui.camera.album

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** The album grids' cells (camera and local); a tap hands on the cell's position. */
class AlbumGridAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<AlbumItemView.ItemData> = emptyList()
        set(value) {
            field = value
            // Redraws every cell, because the old and new lists are not diffed.
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = AlbumItemView(parent.context)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as AlbumItemView).setData(items[position])
        // Reads adapterPosition when tapped rather than the bound position, so the index follows
        // later changes; it can be -1 (NO_POSITION).
        holder.itemView.setOnClickListener { onClick(holder.adapterPosition) }
    }
}
