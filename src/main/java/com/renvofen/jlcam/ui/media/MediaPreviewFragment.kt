/*
 * Shows a swipeable pager of media previews that a DataSourceDelegate supplies, with a toolbar to
 * share, print or delete the page in view. The delegate must be set before onViewInit runs,
 * because that method reads the list and the start index from it. It also hands the same mutable
 * list to MediaPreviewPagerAdapter, so a deletion removes the entry from that shared list and then
 * notifies the adapter. The toolbar title follows the page as "n/total". A button switches between
 * sensor landscape and sensor portrait, and the resulting configuration change puts the window
 * into immersive full screen or back to normal.
 */
package com.renvofen.jlcam.ui.media

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.viewpager.widget.ViewPager
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage
import kotlinx.android.synthetic.main.frg_media_preview.*

open class MediaPreviewFragment : BaseFragment() {

    // lateinit, so onViewInit and every action that reads it throw if setDataSourceDelegate was
    // not called first.
    private lateinit var dataSourceDelegate: DataSourceDelegate
    // Read only once, in onViewInit, so hideMenu has an effect only if it is called before the
    // view is initialised.
    private var hideMenu: Boolean = false
    // Gives -1 while the pager view does not exist.
    protected fun getCurrentItem(): Int = viewPagerView?.currentItem ?: -1

    private lateinit var list: MutableList<PreviewItem>
    private lateinit var adapter: MediaPreviewPagerAdapter

    fun setDataSourceDelegate(delegate: DataSourceDelegate) {
        this.dataSourceDelegate = delegate
    }

    override fun onViewInit() {
        super.onViewInit()
        // The adapter gets this same list object, so entries removed in onDelete disappear from
        // the pager after a notify.
        list = dataSourceDelegate.getMediaList() as MutableList<PreviewItem>
        // The page click callback does nothing here.
        adapter = MediaPreviewPagerAdapter(list, {})
        viewPagerView.adapter = adapter
        viewPagerView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                updatePageTitle(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
        toolbar.inflateMenu(R.menu.menu_album)
        if (hideMenu) {
            // Items inflated without a group id have group 0, so this hides them.
            toolbar.menu.setGroupVisible(0, false)
        }
        val toolbarMenu = toolbar.menu
        // Subclasses see the menu after inflation and after any hiding.
        onMenuCreate(toolbarMenu)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_share -> onMediaShare()
                R.id.menu_print -> print()
                R.id.menu_delete -> {
                    AlertDialog.Builder(requireContext())
                            .setMessage(requireContext().getString(R.string.delete_file_tips))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, DeleteConfirmListener())
                            .show()
                }
            }
            // The subclass hook runs for every clicked item, including the three handled above.
            onMenuItemClick(it.itemId)
            false
        }
        // The start index is applied only after the adapter is attached; the title is then set
        // directly instead of waiting for the page listener.
        viewPagerView.currentItem = dataSourceDelegate.getCurrentIndex()
        updatePageTitle(viewPagerView.currentItem)
        fullScreenView.setOnClickListener {
            // Any orientation other than sensor landscape, including the activity's initial one,
            // switches to landscape.
            requireActivity().requestedOrientation =
                    if (requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    protected open fun onMenuItemClick(id: Int) {

    }

    protected open fun onMenuCreate(menu: Menu) {
    }

    fun hideMenu() {
        hideMenu = true
    }

    internal fun onMediaShare() {
        if (list.isEmpty()) return
        // While WifiCamera.isCameraAP reports true, a toast is shown and nothing is shared.
        if (WifiCamera.isCameraAP(requireContext())) {
            Toast.makeText(
                requireContext(),
                R.string.network_unavailable,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val item = list[viewPagerView.currentItem]
        val preview = item.previewUrl
        val uri = MediaStorage.getUri(requireContext(), preview)
        val type = if (item.isPreviewVideo) "video/*" else "image/*"
        val intent = ShareCompat.IntentBuilder.from(requireActivity())
            .setType(type)
            .setStream(uri)
            .intent
        startActivity(intent)
    }

    internal fun onDelete() {
        if (list.isNotEmpty()) {
            val item = list[viewPagerView.currentItem]
            val path = item.previewUrl
            // The list changes only inside the delegate's completion callback, so nothing is
            // removed if the delegate never invokes it.
            dataSourceDelegate.deleteMedia(path) {
                // Removes the index current when the callback runs, which may differ from the
                // index the path was read from if the user swiped meanwhile.
                list.removeAt(viewPagerView.currentItem)
                // Every page is rebuilt because the adapter reports POSITION_NONE for all pages.
                adapter.notifyDataSetChanged()
                if (list.isEmpty()) {
                    // After the last item goes, the delegate decides what happens next, and the
                    // title is left as it was.
                    dataSourceDelegate.onEmpty()
                } else {
                    updatePageTitle(viewPagerView.currentItem)
                }
            }
        }

    }

    private fun updatePageTitle(position: Int) {
        if (list.isEmpty()) {
            toolbar.title = ""
        } else {
            // Position 2 of 5 items shows "3/5"; a position of -1 is raised to 0 and shows "1/5".
            toolbar.title = "${position.coerceAtLeast(0) + 1}/${list.size}"
        }
    }

    internal fun print() {
        if (list.isEmpty()) return
        val item = list[viewPagerView.currentItem]
        val path = item.previewUrl
        // Remote paths send only the fid after the download URL prefix, as the second argument.
        // Local paths are sent whole, as the first argument.
        if (path.startsWith("http", ignoreCase = true)) {
            val fid = path.substring(CameraApi.DOWNLOAD.length)
            dataSourceDelegate.onPrint("", fid)
        } else {
            dataSourceDelegate.onPrint(path, "")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape turns full screen on; every other orientation turns it off.
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun setFullScreen(full: Boolean) {
        // The selected state lets the button show which mode is active.
        fullScreenView.isSelected = full
        if (full) {
            val attr = requireActivity().window.attributes
            attr.flags = attr.flags or (WindowManager.LayoutParams.FLAG_FULLSCREEN)
            requireActivity().window.attributes = attr
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            // Hides the navigation bar, and the immersive flag keeps it hidden until the user
            // swipes from the edge.
            requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE
        } else {
            val attr = requireActivity().window.attributes
            attr.flags = attr.flags and (WindowManager.LayoutParams.FLAG_FULLSCREEN.inv())
            requireActivity().window.attributes = attr
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            // Clears the hide flags set above, so the system bars come back.
            requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    // Inner so that it can call onDelete on this fragment; it runs only from the dialog's OK
    // button.
    private inner class DeleteConfirmListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            onDelete()
        }

    }

    override fun layout(): Int = R.layout.frg_media_preview
}
