/*
 * Observes page 0 of the shared AlbumViewModel into both the grid adapter and a local items list,
 * which the tap handler passes to the preview. Download tasks from the view model go to a single
 * Downloader created on first use, whose completions are reported back so that the grid marks
 * downloaded items.
 */
package com.renvofen.jlcam.ui.camera.album

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.ex.lazyFast
import com.renvofen.jlcam.ex.observeS
import kotlinx.android.synthetic.main.activity_camera_album.*

/** The camera's files (page 0, all of them) as a grid; a tap opens the preview over it. */
class CameraAlbumActivity : AppCompatActivity() {

    private val viewModel by lazyFast { ViewModelProviders.of(this).get(AlbumViewModel::class.java) }
    private var downloader: Downloader? = null
    private var items: List<AlbumItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_album)
        setTitle(R.string.album_title)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = adapter
        viewModel.page(0).observeS(this) {
            items = it
            adapter.items = it
        }
        viewModel.downloadTasks.observeS(this) { tasks ->
            // Consumed, so a recreated screen does not start the batch again.
            if (tasks.isNotEmpty()) {
                viewModel.downloadTasks.value = emptyList()
                (downloader ?: Downloader(this).apply {
                    downloadEvent.observeS(this@CameraAlbumActivity) {
                        if (it is AlbumViewModel.DownloadEvent.Complete) viewModel.onDownloaded(it.success)
                    }
                    downloader = this
                }).addTask(tasks)
            }
        }
        // The preview brings its own toolbar.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount > 0) supportActionBar?.hide() else supportActionBar?.show()
        }
        // Loads only when the page has no value yet, so a recreated activity reuses the view
        // model's list.
        if (viewModel.page(0).value == null) viewModel.load(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        downloader?.release()
    }

    // Property initializers run at construction, so the adapter exists when onCreate uses it even
    // though it is declared last.
    private val adapter = AlbumGridAdapter { position ->
        CopyCameraMediaPreviewFragment.start(supportFragmentManager, R.id.albumContainerView, items, position, 0)
    }
}
