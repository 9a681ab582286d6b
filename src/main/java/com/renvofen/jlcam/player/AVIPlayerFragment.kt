/*
 * Plays a video file inside a fragment with an IjkMediaPlayer, and links its prepared, error and
 * completion callbacks to an overlay of play/pause buttons, a seek bar, time labels and a
 * full-screen toggle. The path arrives through newInstance before the view exists or through
 * setDataSource later, and playback starts from the prepared callback. The fields controlView and
 * isPlaying are shared by playOrPause and setControlViewDisplay, which between them decide which
 * of the two buttons is shown. The full-screen button only requests a rotation, and
 * onConfigurationChanged then resizes the surface and switches the window flags.
 */
package com.renvofen.jlcam.player

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.renvofen.jlcam.R
import com.renvofen.jlcam.player.ijk.IjkPlayerController
import com.renvofen.jlcam.ui.BaseFragment

import java.io.IOException

import tv.danmaku.ijk.media.player.IjkMediaPlayer

class AVIPlayerFragment : BaseFragment() {

    private lateinit var playerController: IjkPlayerController
    /**
     * One player instance lives as long as the fragment and is reused for every path; onDestroy
     * releases it.
     */
    private var player: IjkMediaPlayer = IjkMediaPlayer()
    /**
     * Set by newInstance before the view exists and read once in onViewCreated.
     */
    var videoPath = ""
    /**
     * True while the overlay is shown. playOrPause reads it to decide whether to touch the buttons
     * at all.
     */
    private var controlView = false
    /**
     * Holds the last requested play state, not what the player reports. setControlViewDisplay uses
     * it to pick which button to show or hide.
     */
    private var isPlaying = false

    @Throws(IOException::class)
    fun setDataSource(path: String) {
        videoPath = path
        // reset returns the player to the idle state, so a new data source can be set even after
        // an earlier one was prepared. Playback then begins from the prepared listener registered
        // in onViewCreated.
        player.reset()
        player.dataSource = path
        player.prepareAsync()
    }

    override fun layout(): Int {
        return R.layout.frg_avi_player
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paths shorter than five characters, including the default, skip preparation here, so
        // such a fragment waits for setDataSource.
        if (videoPath.length >= 5) {
            player.dataSource = videoPath
            player.prepareAsync()
        }
        val surfaceView = requireView().findViewById<FixSurfaceView>(R.id.surfaceView)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {}
            override fun surfaceChanged(
                holder: SurfaceHolder?,
                format: Int,
                width: Int,
                height: Int
            ) {
                // The surface is handed to the player on every size or format change rather than
                // on creation.
                player.setSurface(holder?.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                player.pause()
            }
        })
        player.setOnPreparedListener { iMediaPlayer ->
            iMediaPlayer.start()
            // This only swaps the buttons if the overlay is already visible.
            playOrPause(true)
        }
        player.setOnErrorListener { _, _, _ ->
            Toast.makeText(
                requireContext(),
                resources.getString(R.string.play_error),
                Toast.LENGTH_LONG
            ).show()
            false
        }
        playerController = IjkPlayerController(player, object : IjkPlayerController.Event {
            // The controller supplies preformatted time strings and a progress value, which is
            // written straight into the seek bar.
            override fun onUpdateTimeText(position: String, duration: String, progress: Int) {
                requireView().findViewById<TextView>(R.id.positionTextView).text = position
                requireView().findViewById<TextView>(R.id.durationTextView).text = duration
                requireView().findViewById<SeekBar>(R.id.seekBar).progress = progress
            }
        })
        requireView().findViewById<ConstraintLayout>(R.id.playControllerAreaView)
            .setOnClickListener(View.OnClickListener {
                setControlViewDisplay(!controlView)
                if (controlView) {
                    playerController.onShow()
                } else {
                    playerController.onHide()
                }
            })
        requireView().findViewById<ImageView>(R.id.playButton)
            .setOnClickListener(View.OnClickListener {
                // isPlaying is set before hiding, so setControlViewDisplay(false) hides the pause
                // button and not the play button.
                playOrPause(true)
                playerController.play()
                setControlViewDisplay(false)
            })
        requireView().findViewById<ImageView>(R.id.pauseButton)
            .setOnClickListener(View.OnClickListener {
                playOrPause(false)
                playerController.pause()
            })
        player.setOnCompletionListener { iMediaPlayer ->
            playOrPause(false)
            setControlViewDisplay(true)
            requireView().findViewById<SeekBar>(R.id.seekBar).progress = 0
            playerController.onCompletion()
        }
        requireView().findViewById<SeekBar>(R.id.seekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Progress set from onUpdateTimeText also fires this callback, so only changes
                    // made by the user are turned into seeks.
                    if (fromUser) {
                        playerController.onSeek(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    playerController.onSeekStart()
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    playerController.onSeekStop()
                }
            })
        // Toggles between sensor portrait and sensor landscape
        requireView().findViewById<ImageView>(R.id.fullScreenView)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // From any orientation other than sensor landscape, including the initial one,
                    // a tap selects sensor landscape.
                    requireActivity().requestedOrientation =
                        if (requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            })
    }

    /**
     * While the overlay is hidden, only the flag changes. The right button then appears the next
     * time setControlViewDisplay(true) runs.
     */
    private fun playOrPause(play: Boolean) {
        isPlaying = play
        if (controlView) {
            requireView().findViewById<ImageView>(R.id.playButton).visibility =
                if (play) View.GONE else View.VISIBLE
            requireView().findViewById<ImageView>(R.id.pauseButton).visibility =
                if (play) View.VISIBLE else View.GONE
        }
    }

    /**
     * Only the button that matches isPlaying is toggled. For example, hiding while playing hides
     * the pause button and leaves the play button as it is. controlView is updated last.
     */
    private fun setControlViewDisplay(v: Boolean) {
        requireView().findViewById<TextView>(R.id.positionTextView).visibility =
            if (v) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.durationTextView).visibility =
            if (v) View.VISIBLE else View.GONE
        requireView().findViewById<SeekBar>(R.id.seekBar).visibility =
            if (v) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.fullScreenView).visibility =
            if (v) View.VISIBLE else View.GONE
        if (isPlaying) {
            requireView().findViewById<ImageView>(R.id.pauseButton).visibility =
                if (v) View.VISIBLE else View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.playButton).visibility =
                if (v) View.VISIBLE else View.GONE
        }
        controlView = v
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released before the controller, which was built around it.
        player.release()
        playerController.release()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A landscape orientation enters full screen, and any other orientation returns to the
        // normal layout.
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun setFullScreen(full: Boolean) {
        // The selected state lets the button's drawable show which mode is active.
        requireView().findViewById<ImageView>(R.id.fullScreenView).isSelected = full
        val params =
            requireView().findViewById<FixSurfaceView>(R.id.surfaceView).layoutParams as ConstraintLayout.LayoutParams
        if (full) {
            var lp: WindowManager.LayoutParams = requireActivity().window.attributes
            lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            requireActivity().window.attributes = lp
            requireActivity().window
                .addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            requireActivity().window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            // Full screen drops the aspect ratio so the surface fills the whole parent.
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.dimensionRatio = ""
        } else {
            var lp: WindowManager.LayoutParams = requireActivity().window.attributes
            lp.flags = lp.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            requireActivity().window.attributes = lp
            requireActivity().window
                .clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            // A height of 0 with "H,16:9" makes ConstraintLayout derive the height from the width.
            // For example, a width of 1080 gives a height of 1080 × 9 / 16, about 607.
            params.height = 0
            params.dimensionRatio = "H,16:9"
        }
        // The changed params are assigned back so the new height and ratio take effect in the
        // layout.
        requireView().findViewById<FixSurfaceView>(R.id.surfaceView).layoutParams = params
    }

    companion object {
        @JvmStatic
        fun newInstance(path: String): Fragment {
            return AVIPlayerFragment().apply {
                // The path is stored before the view exists, so onViewCreated can prepare it.
                videoPath = path
            }
        }
    }

}
