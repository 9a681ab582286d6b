/*
 * Shows a read-only media preview in its own activity, using the base MediaPreviewFragment with
 * its menu hidden. start() copies the list and position into companion statics before launching,
 * and the delegate hands them to the fragment. Delete and print do nothing here. The status bar is
 * black, and onDestroy clears and drops the shared list.
 */
package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.media.DataSourceDelegate
import com.renvofen.jlcam.ui.media.MediaPreviewFragment
import com.renvofen.jlcam.ui.media.PreviewItem

class PreviewActivity : AppCompatActivity() {

    companion object {
        private var mediaList: MutableList<PreviewItem>? = null
        private var which: Int = 0

        /**
         * Each call overwrites the statics. Nothing goes into the Intent, so once the list is
         * dropped the delegate yields an empty list.
         */
        fun start(context: Context, list: List<PreviewItem>, position: Int) {
            mediaList = mutableListOf()
            mediaList!!.addAll(list)
            which = position
            context.startActivity(Intent(context, PreviewActivity::class.java))
        }
    }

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

        // Left empty, so deletion has no effect in this screen.
        override fun deleteMedia(url: String, block: (Boolean) -> Unit) {

        }

        override fun onPrint(path: String, fid: String) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaList?.clear()
        mediaList = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)

        window.run {
            statusBarColor = Color.BLACK
        }

        val fragment = MediaPreviewFragment()
        fragment.setDataSourceDelegate(dataSourceDelegate)
        fragment.hideMenu()
        supportFragmentManager.beginTransaction().replace(R.id.fragmentHostView, fragment).commit()
    }
}
