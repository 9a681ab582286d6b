/*
 * Shows a full-screen preview of camera album items, handed over through companion statics that
 * start() fills before it swaps this fragment into the container. The delegate feeds those statics
 * to the base preview fragment. Delete, print and download go to the activity-scoped
 * AlbumViewModel together with the stored page id. Delete and download first mark the current item
 * as selected so the view model acts on it. The status bar is black while the fragment is
 * attached, and onDestroy drops the shared list.
 */
package com.renvofen.jlcam.ui.camera.album

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.view.Menu
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ui.media.DataSourceDelegate
import com.renvofen.jlcam.ui.media.MediaPreviewFragment
import com.renvofen.jlcam.ui.media.PreviewItem

class CopyCameraMediaPreviewFragment : MediaPreviewFragment() {
    companion object {
        /**
         * Static so the new instance can read it; once onDestroy nulls it, the delegate returns an
         * empty list.
         */
        private var mediaList: MutableList<PreviewItem>? = null
        private var which: Int = 0
        private var pid: Int = -1


        /**
         * A null fragmentManager leaves the old statics untouched. Otherwise the items are copied
         * into a new mutable list.
         */
        fun start(fragmentManager: FragmentManager?, containerViewId: Int, list: List<PreviewItem>, position: Int, pageId: Int) {
            if (fragmentManager != null) {
                mediaList = mutableListOf()
                mediaList!!.addAll(list)
                which = position
                pid = pageId
                // Back-stack entry "preview" lets Back restore the previous fragment in the
                // container.
                fragmentManager.beginTransaction().addToBackStack("preview")
                    .replace(containerViewId, CopyCameraMediaPreviewFragment()).commit()
            }
        }
    }

    internal val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        requireActivity().run {
            ViewModelProviders.of(this as FragmentActivity).get(AlbumViewModel::class.java)
        }
    }

    private var lastStatusBarColor = 0

    private val dataSourceDelegate = object : DataSourceDelegate {
        override fun getMediaList(): List<PreviewItem> {
            return Companion.mediaList ?: emptyList()
        }

        override fun getCurrentIndex(): Int {
            return which
        }

        override fun onEmpty() {
            finish()
        }

        // The url is ignored; deletion follows the current pager position.
        override fun deleteMedia(url: String, block: (Boolean) -> Unit) {
            delete(block)
        }

        // Nothing happens for an empty fid. A non-cancelable dialog stays up until the view model
        // answers. A reply with code 0 and an error text shows both toasts.
        override fun onPrint(path: String, fid: String) {
            val progressDialog = ProgressDialog(context).apply {
                setCancelable(false)
            }
            if (fid.isNotEmpty()) {
                progressDialog.show()
                viewModel.imagePrint(fid) { result ->
                    progressDialog.dismiss()
                    if (result.error.isNotEmpty()) {
                        Toast.makeText(requireContext(), result.error, Toast.LENGTH_LONG).show()
                    }
                    if (result.code == 0) {
                        Toast.makeText(requireContext(), R.string.printing_success, Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        }
    }

    init {
        setDataSourceDelegate(dataSourceDelegate)
    }

    /**
     * Does nothing when no item is current (-1). Otherwise it selects the item and asks the view
     * model to delete the selected items of page pid, and block gets the outcome.
     */
    internal fun delete(block: (Boolean) -> Unit) {
        val position = getCurrentItem()
        if (position != -1) {
            val albumItem = mediaList?.getOrNull(position) as? AlbumItem
            albumItem?.select = true
            viewModel.onDeleteAction(pid, false, block)
        }
    }

    /**
     * An already downloaded item only gets a toast; otherwise it is selected and the view model
     * downloads the selected items of page pid.
     */
    private fun download() {
        val position = getCurrentItem()
        if (position != -1) {
            val albumItem = mediaList?.getOrNull(position) as? AlbumItem

            if (albumItem?.isDownload ?: throw NullPointerException()) {
                Toast.makeText(requireContext(), R.string.file_downloaded, Toast.LENGTH_LONG).show()
            } else {
                albumItem.select = true
                viewModel.onDownloadAction(pid)
            }
        }
    }


    override fun onMenuCreate(menu: Menu) {
        super.onMenuCreate(menu)
        menu.findItem(R.id.menu_download)?.isVisible = true
        menu.findItem(R.id.menu_share)?.isVisible = false
        // Print stays visible only when the camera reports remote image printing.
        if (WifiCamera.featuresEnable.remoteImagePrint.not()) {
            menu.findItem(R.id.menu_print)?.isVisible = false
        }
    }

    override fun onMenuItemClick(id: Int) {
        super.onMenuItemClick(id)
        when (id) {
            R.id.menu_download -> download()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaList = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? Activity)?.run {
            window?.apply {
                // Saved so onDetach can restore the color.
                lastStatusBarColor = statusBarColor
                statusBarColor = Color.BLACK
            }
        }
    }


    override fun onDetach() {
        super.onDetach()
        (context as? Activity)?.run {
            window?.statusBarColor = lastStatusBarColor
        }
    }
}
