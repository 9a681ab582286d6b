/*
 * Builds one PhotoView page for each PreviewItem and loads a page's cover image only when that
 * page becomes the primary item. currentPosition holds the last page that was loaded, so repeated
 * setPrimaryItem calls for the same page do not load it again. Destroying any page resets it to
 * -1, so the next primary page is loaded again. getItemPosition returns POSITION_NONE, so
 * notifyDataSetChanged rebuilds every page.
 */
package com.renvofen.jlcam.ui.media

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.R
import uk.co.senab.photoview.PhotoView

class MediaPreviewPagerAdapter(
    private val list: List<PreviewItem>,
    private val onClickEvent: () -> Unit
) : PagerAdapter() {

    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view == o
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, itemObject: Any) {
        container.removeView(itemObject as View)
        System.out.println("======destroyItem")
        // Reset for any destroyed page, not only the primary one.
        currentPosition = -1
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        System.out.println("====setPrimaryItem:" + position + " , " + currentPosition)
        // ViewPager may call this many times for the same page, so the check avoids repeated Glide
        // loads.
        if (currentPosition != position) {
            lazyLoad(obj as View, position)
            currentPosition = position
        }
    }

    private fun lazyLoad(container: View, position: Int) {
        val item = list[position]
        // With DiskCacheStrategy.NONE nothing goes to the disk cache, so each reload fetches the
        // cover again.
        GlideApp.with(container.context)
            .load(item.previewCoverUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .dontAnimate()
            .into(container.findViewById<PhotoView>(R.id.coverView))
    }

    private var currentPosition = -1
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = list[position]
        // Pages are inflated without an image, so a neighbour page stays blank until it becomes
        // primary.
        val view = View.inflate(container.context, R.layout.view_album_preview_item, null)
        val coverView: PhotoView = view.findViewById(R.id.coverView)
        // Video covers cannot be zoomed and show the play icon.
        coverView.setZoomable(!item.isPreviewVideo)
        container.addView(view)
        view.findViewById<ImageView>(R.id.playIconView).visibility =
                if (item.isPreviewVideo) View.VISIBLE else View.GONE
        view.isClickable = true
        coverView.setOnClickListener(clickListener)
        return view
    }

    override fun getItemPosition(`object`: Any): Int {
        // Marks every page as stale, so a removed item's page is not kept after
        // notifyDataSetChanged.
        return POSITION_NONE
    }

    private val clickListener = View.OnClickListener {
        onClickEvent()
    }

    fun getList(): List<PreviewItem> {
        return list
    }

}
