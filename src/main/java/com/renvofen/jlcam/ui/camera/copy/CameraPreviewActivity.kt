/*
 * Shows the camera's live stream from videoUrl and drives recording, photos, mode, night mode and
 * power-off through ControlPreviewViewModel. The view model reports battery, card and shutter
 * state through callbacks and observed events. The activity keeps mode, recording, nightMode and
 * hasCard as its own copies of that state, and updateShutter derives the button text from them.
 * The player starts only when the view model signals that the stream is ready.
 */
package com.renvofen.jlcam.ui.camera.copy

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.ResultX
import com.renvofen.jlcam.ex.Time
import com.renvofen.jlcam.ex.observeS
import com.renvofen.jlcam.ex.setNoDoubleClickListener
import com.renvofen.jlcam.ex.toast
import com.renvofen.jlcam.ui.camera.album.CameraAlbumActivity
import com.renvofen.jlcam.ui.camera.settings.CameraSettingsActivity
import kotlinx.android.synthetic.main.activity_camera_preview.*
import m.mifan.mjpegplayer.mjpeg.MjpegPlayer

/** The live view and the camera's controls (jobs 4-11). */
class CameraPreviewActivity : AppCompatActivity() {
    private lateinit var viewModel: ControlPreviewViewModel
    private val player = MjpegPlayer()
    // ConnectionFragment connects in video mode
    private var mode = VIDEO
    private var recording = false
    private var nightMode = false
    /**
     * Assumed true until sdCardModeEvent says otherwise, so that early card info is shown.
     */
    private var hasCard = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_preview)
        viewModel = ControlPreviewViewModel(this)
        // read once by the timer, so set before anything records
        viewModel.recTimerResult = { recTimeText.text = Time.formatTime(it) }
        // the player reads dataSource as soon as the surface exists
        player.dataSource = viewModel.videoUrl
        player.setDisplay(surfaceView.holder)
        player.event = object : MjpegPlayer.Event {
            override fun onStateChange(state: Int) = stateText.setText(
                when (state) {
                    MjpegPlayer.STATE_PLAY_READY -> R.string.preview_state_ready
                    MjpegPlayer.STATE_RENDERED_FIRST_FRAME -> R.string.preview_state_live
                    MjpegPlayer.STATE_PLAY_ERROR -> R.string.preview_state_error
                    else -> R.string.preview_state_stop
                }
            )
        }
        viewModel.event = object : ControlPreviewViewModel.Event {
            override fun onVideoStreamReady() = player.start()
        }
        // Maps the level to bars 0 to 3: 24 gives 0, 60 gives 2, and 100 gives 4, which is capped
        // to 3.
        viewModel.batteryEvent = { batteryView.setLevel(minOf(it / 25, 3)) }
        // Ignored while no card is present, so the no-card text is not overwritten.
        viewModel.sdcardInfoEvent = { if (hasCard) sdText.text = it }
        viewModel.sdCardModeEvent.observeS(this) {
            hasCard = it
            if (!it) sdText.setText(R.string.preview_no_sd)
        }
        viewModel.actionButtonDisplayEvent.observeS(this) {
            shutterButton.visibility = if (it) View.VISIBLE else View.INVISIBLE
        }
        // A successful video action sets recording from the reported start flag, while a photo
        // only shows a toast; the shutter text is refreshed either way.
        viewModel.actionEvent.observeS(this) { result ->
            when (result) {
                is ResultX.Success -> if (result.value.mode == VIDEO) recording = result.value.start
                    else toast(R.string.preview_photo_taken)
                is ResultX.Fail -> showFail(result)
            }
            updateShutter()
        }
        // The mode changes only on success; a failure keeps the old mode and shows a toast.
        viewModel.modeChangeEvent.observeS(this) { result ->
            when (result) {
                is ResultX.Success -> mode = result.value
                is ResultX.Fail -> showFail(result)
            }
            updateShutter()
        }
        viewModel.nightModeEvent.observeS(this) {
            nightMode = it
            nightModeButton.setText(if (it) R.string.preview_night_on else R.string.preview_night_off)
        }
        // Visibility is set once here from the view model's support flags.
        nightModeButton.visibility = if (viewModel.supportNightMode) View.VISIBLE else View.GONE
        printCheck.visibility = if (viewModel.supportPrint) View.VISIBLE else View.GONE

        shutterButton.setNoDoubleClickListener({
            // In video mode a tap toggles recording based on the locally tracked state; in photo
            // mode it captures, printing when printCheck is ticked.
            if (mode == VIDEO) viewModel.record(!recording) else viewModel.capture(printCheck.isChecked)
        })
        videoModeButton.setOnClickListener { viewModel.changeMode(VIDEO) }
        photoModeButton.setOnClickListener { viewModel.changeMode(PHOTO) }
        nightModeButton.setOnClickListener { viewModel.setNightMode(!nightMode) }
        powerOffButton.setOnClickListener {
            // Closes the screen only when the camera confirms power-off.
            viewModel.powerOff { if (it) finish() else toast(R.string.preview_power_off_failed) }
        }
        albumButton.setOnClickListener { startActivity(Intent(this, CameraAlbumActivity::class.java)) }
        settingsButton.setOnClickListener { startActivity(Intent(this, CameraSettingsActivity::class.java)) }
        // Sets the initial text before any event arrives: the record text, since mode starts as
        // VIDEO.
        updateShutter()
    }

    /**
     * Photo mode always shows take-photo; video mode shows stop while recording and record
     * otherwise.
     */
    private fun updateShutter() = shutterButton.setText(
        if (mode != VIDEO) R.string.preview_take_photo else if (recording) R.string.preview_stop else R.string.preview_record
    )

    /**
     * Prefers the failure's info, then the throwable's message, then a generic string.
     */
    private fun showFail(fail: ResultX.Fail) =
        toast(fail.info.ifEmpty { fail.throwable?.message ?: getString(R.string.preview_failed) })

    override fun onPause() {
        super.onPause()
        // onResume checks the preview again, which restarts the player
        player.stop()
        stateText.setText(R.string.preview_state_stop)
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    companion object {
        /**
         * Mode strings passed to changeMode and compared with the mode that is reported back.
         */
        const val VIDEO = "VideoCapture"
        const val PHOTO = "PhotoCapture"
    }
}
