/*
 * Drives the camera album screens through a simulated Phone against a CameraStub serving four
 * files. Each test connects, agrees, opens the album and waits for four cells, and may also open
 * the preview at a given index. The tests check download marks from files already in MediaStorage,
 * paging and full screen, download and its progress dialog, delete, print, and FileDownload on its
 * own. The cell indexes follow the listing order noted above the class.
 */
package com.renvofen.jlcam.ui.camera.album

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import camera.stub.CameraStub
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.download.FileDownload
import com.renvofen.jlcam.ui.camera.copy.CameraPreviewActivity
import com.renvofen.jlcam.ui.home.album.MediaStorage
import host.Phone
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.LooperMode

// The camera lists MOV0004, MOV0003 (videos), IMG0002, IMG0001 (photos), newest first.
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CameraAlbumTest {
    private lateinit var camera: CameraStub
    private lateinit var phone: Phone
    /**
     * This is where downloads land, as "_<number>_<camera name>" files that the album checks to
     * mark cells.
     */
    private val dir get() = MediaStorage.getDir(RuntimeEnvironment.getApplication())

    @Before fun setUp() { camera = CameraStub.start("127.0.0.1") }
    @After fun tearDown() = camera.stop()

    /**
     * Only children attached to the RecyclerView are counted, which is all four here.
     */
    private fun cells() = (phone.view("recyclerView") as RecyclerView).let { r -> List(r.childCount) { r.getChildAt(it) } }
    private fun marked(cell: View) = cell.findViewById<View>(R.id.downloadedView).visibility == View.VISIBLE
    private fun title() = (phone.view("toolbar") as Toolbar).title.toString()
    private fun pager() = phone.view("viewPagerView") as ViewPager
    /**
     * Reads the camera's file listing as raw JSON.
     */
    private fun cameraFiles() = URL("http://127.0.0.1/Storage?GetDirFileInfo").readText()

    private fun open(preview: Int = -1): Phone {
        phone = Phone().launch().tap("connectButton").tap("Agree").until { it.activity is CameraPreviewActivity }
        // Waiting for four cells makes sure the listing has loaded before any index is used.
        phone.tap("Album").until { it.activity is CameraAlbumActivity && cells().size == 4 }
        if (preview >= 0) cells()[preview].performClick()
        // With no preview index the condition holds at once. Otherwise the wait lasts until the
        // preview's toolbar exists.
        return phone.until { preview < 0 || it.view("toolbar") != null }
    }

    @Test
    fun browseShowsSizesAndDownloadedMarks() {
        File(dir, "_1700000000_IMG0001.JPG").writeText("x")
        open()
        // Only the last cell, IMG0001, is marked, because only its file was written beforehand.
        assertEquals(listOf(false, false, false, true), cells().map { marked(it) })
        phone.until { cells().all { it.findViewById<ImageView>(R.id.imageView).drawable != null } }
        // Sizes read like "12.3 KB" or "900 B".
        assertTrue(cells().all { it.findViewById<TextView>(R.id.sizeTextView).text.matches(Regex("[\\d.,]+ [kKM]?B")) })
    }

    @Test
    fun previewSwipesAndGoesFullScreen() {
        open(1)
        // The title is one-based, so index 1 shows 2/4.
        assertEquals("2/4", title())
        pager().currentItem = 2
        phone.waitMs(100)
        assertEquals("3/4", title())
        phone.tap("fullScreenView")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, phone.activity.requestedOrientation)
        assertTrue(phone.view("fullScreenView")!!.isSelected)
    }

    @Test
    fun downloadSavesTheFileMarksItAndClosesTheDialog() {
        // Index 2 is IMG0002.
        open(2).tap("Download")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<View>(R.id.countTextView) != null)
        phone.until { File(dir, "_1700003600_IMG0002.JPG").exists() && marked(cells()[2]) && !dialog.isShowing }
        // The saved length must equal what the camera serves for that file.
        assertEquals(URL(CameraApi.getDownloadUrl("2")).readBytes().size.toLong(), File(dir, "_1700003600_IMG0002.JPG").length())
        phone.tap("Download")
        assertTrue("Already downloaded" in phone.toasts)
        // a second batch shows the same dialog again
        pager().currentItem = 3
        // Index 3 is IMG0001, which this test has not downloaded yet.
        phone.waitMs(100).tap("Download").until { File(dir, "_1700000000_IMG0001.JPG").exists() && !dialog.isShowing }
    }

    @Test
    fun deleteRemovesFromCameraAndClosesWhenEmpty() {
        open(0)
        // After delete n, from 0 to 2, the title reads 1 of (3 − n). The fourth delete, n = 3,
        // leaves nothing, so no title is awaited.
        repeat(4) { n -> phone.tap("Delete").tap("OK").until { n == 3 || title() == "1/${3 - n}" } }
        phone.until { it.view("toolbar") == null && cells().isEmpty() }
        // The camera itself must hold no files afterwards.
        assertEquals("{\"Total\":0}", cameraFiles())
    }

    @Test
    fun printPhotoOrShowTheCameraRefusal() {
        open(2).tap("Print").until { "Printed" in it.toasts }
        pager().currentItem = 0
        // Index 0 is the video MOV0004, which the camera refuses to print.
        phone.tap("Print").until { "Videos cannot be printed" in it.toasts }
    }

    @Test
    fun fileDownloadFailsWhatTheCameraDoesNotServe() {
        val ok = FileDownload.Task(CameraApi.getDownloadUrl("1"), File(dir, "a"))
        // Id 99 is one that the stub does not serve.
        val missing = FileDownload.Task(CameraApi.getDownloadUrl("99"), File(dir, "b"))
        var result: List<List<FileDownload.Task>>? = null
        FileDownload(object : FileDownload.Event {
            override fun onTaskProgress(url: String, progress: Int, taskIndex: Int, taskCount: Int) {}
            override fun onTaskComplete(url: String, save: File) {}
            override fun onAllTaskComplete(success: ArrayList<FileDownload.Task>, fail: ArrayList<FileDownload.Task>) {
                result = listOf(success, fail)
            }
        }).addTask(listOf(ok, missing))
        // Polls for up to 100 × 50 ms = 5 s, idling the main looper so that onAllTaskComplete can
        // arrive.
        repeat(100) { if (result == null) Thread.sleep(50).also { shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(listOf(listOf(ok), listOf(missing)), result)
        // A failed task must leave no file behind.
        assertTrue(ok.file.exists() && !missing.file.exists())
    }
}
