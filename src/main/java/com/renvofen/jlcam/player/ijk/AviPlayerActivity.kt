/*
 * Plays one media file, named by the "path" intent extra, with an IjkMediaPlayer drawn onto a
 * SurfaceView, and lays tap-to-toggle playback controls over it. onCreate builds the player,
 * starts async preparation and wires the surface, prepared, error, completion and seek callbacks.
 * An IjkPlayerController takes play, pause, seek and show/hide events and sends time text and
 * progress back through its Event callback. The flags controlView and isPlaying are shared state:
 * playOrPause and setControlViewDisplay each read the other's flag to pick which of the play and
 * pause buttons to show. Orientation changes that reach onConfigurationChanged switch the surface
 * between full screen and a 16:9 box.
 */
package com.renvofen.jlcam.player.ijk

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.home.album.MediaStorage

import tv.danmaku.ijk.media.player.IjkMediaPlayer

class AviPlayerActivity : AppCompatActivity() {


    /**
     * Whether the control overlay is shown, as last set by setControlViewDisplay.
     */
    private var controlView = false

    /**
     * Last state recorded by playOrPause; setControlViewDisplay uses it to show only the matching
     * play or pause button.
     */
    private var isPlaying = false

    private lateinit var playerController: IjkPlayerController

    //播放器
    private lateinit var player: IjkMediaPlayer;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_avi_player)
        // 判断路径是否合法
        val path = this.intent?.getStringExtra("path")
        // A missing or empty path ends the activity before player and playerController exist,
        // which is why onDestroy checks isInitialized on both.
        if (path == null || path.isEmpty()) {
            this.finish();
            return;
        }

        // 打开按钮
        this.findViewById<ImageButton>(R.id.openButton).setOnClickListener {
            MediaStorage.view(this, path, true);
        }

        player = IjkMediaPlayer();
        player.setDataSource(path);
        // prepareAsync returns at once; playback begins only in the prepared listener below.
        player.prepareAsync();

        // 绑定Surface
        this.findViewById<SurfaceView>(R.id.surfaceView).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder?) {}
            override fun surfaceChanged(
                holder: SurfaceHolder?,
                format: Int,
                width: Int,
                height: Int
            ) {
                // The surface is handed over on every surfaceChanged, which Android calls at least
                // once after each surfaceCreated, so a recreated surface is reattached.
                player.setSurface(holder?.surface);
            }

            override fun surfaceDestroyed(holder: SurfaceHolder?) {
                // Nothing here restarts playback when the surface comes back; it stays paused
                // until play is pressed.
                player.pause();
            }
        })

        // The controls start with controlView false, so at this point playOrPause only records
        // isPlaying and changes no buttons.
        this.player.setOnPreparedListener { player -> player?.start(); playOrPause(true) }
        // Returning false leaves the error marked as not handled; the toast is the only feedback.
        this.player.setOnErrorListener { player, what, extra -> Toast.makeText(this@AviPlayerActivity, resources.getString(R.string.play_error), Toast.LENGTH_LONG).show(); false }
        // 创建播放控制器
        this.playerController = IjkPlayerController(this.player, object : IjkPlayerController.Event{
            // The controller decides the position and duration strings and the progress scale;
            // this callback only copies them into the views.
            override fun onUpdateTimeText(position: String, duration: String, progress: Int) {
                findViewById<TextView>(R.id.positionTextView).text = position
                findViewById<TextView>(R.id.durationTextView).text = duration
                findViewById<SeekBar>(R.id.seekBar).progress = progress
            }
        });

        // 绑定控制视图的显示隐藏
        findViewById<ConstraintLayout>(R.id.playControllerAreaView).setOnClickListener {
            // The flag is flipped first, so the check below sees the new state before the
            // controller is told.
            setControlViewDisplay(!controlView)
            if (controlView) { // 控制栏显示
                playerController.onShow()
            } else { // 控制栏隐藏
                playerController.onHide()
            }
        }

        // 播放按钮
        this.findViewById<ImageView>(R.id.playButton).setOnClickListener {
            playOrPause(true)
            playerController.play()
            // Starting playback hides the overlay, while pausing leaves it shown.
            setControlViewDisplay(false)
        }

        // 暂停按钮
        this.findViewById<ImageView>(R.id.pauseButton).setOnClickListener {
            playOrPause(false)
            playerController.pause()
        }

        // 播放完成
        this.player.setOnCompletionListener {
            // With isPlaying set to false first, showing the controls reveals the play button, not
            // the pause button.
            playOrPause(false)
            setControlViewDisplay(true)
            findViewById<SeekBar>(R.id.seekBar).progress = 0
            playerController.onCompletion()
        }

        // 进度拖动
        this.findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress set from onUpdateTimeText also fires this listener, and the fromUser
                // check keeps those updates from being sent back as seeks.
                if (fromUser) {
                    playerController.onSeek(progress)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) = playerController.onSeekStart()
            override fun onStopTrackingTouch(seekBar: SeekBar?) = playerController.onSeekStop()
        })

        // 关闭按钮
        this.findViewById<ImageButton>(R.id.closeButton).setOnClickListener { finish() }

        // 全屏显示
        this.findViewById<ImageView>(R.id.fullScreenView).setOnClickListener {
            // Any orientation other than sensor landscape, including an unset one, switches to
            // sensor landscape.
            requestedOrientation = if(requestedOrientation == SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
    }

    // 设置播放/暂停
    private fun playOrPause(play: Boolean) {
        isPlaying = play
        // While the controls are hidden only isPlaying changes, and setControlViewDisplay shows
        // the right button later. Example: playing with controls shown sets play to GONE and pause
        // to VISIBLE.
        if (controlView) {
            findViewById<ImageView>(R.id.playButton).visibility = if (!play) VISIBLE else GONE;
            findViewById<ImageView>(R.id.pauseButton).visibility = if (!play) GONE else VISIBLE;
        }
    }

    // 设置控制视图的显示
    private fun setControlViewDisplay(display: Boolean) {
        // 播放控制
        findViewById<TextView>(R.id.positionTextView).visibility = if (display) VISIBLE else GONE
        findViewById<TextView>(R.id.durationTextView).visibility = if (display) VISIBLE else GONE
        findViewById<ImageView>(R.id.fullScreenView).visibility = if (display) VISIBLE else GONE
        findViewById<SeekBar>(R.id.seekBar).visibility = if (display) VISIBLE else GONE;
        // Only the button that matches isPlaying is changed; the other stays GONE because
        // playOrPause hides it while the controls are shown.
        if (isPlaying) {
            findViewById<ImageView>(R.id.pauseButton).visibility = if (!display) GONE else VISIBLE;
        } else {
            findViewById<ImageView>(R.id.playButton).visibility = if (!display) GONE else VISIBLE;
        }
        controlView = display
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate may have finished early without creating the player
        if (this::player.isInitialized) {
            this.player.release();
        }
        if (this::playerController.isInitialized) {
            this.playerController.release();
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Full screen follows the orientation the device actually reached, not
        // requestedOrientation.
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun setFullScreen(full: Boolean) {
        findViewById<ImageView>(R.id.fullScreenView).isSelected = full
        val layoutParams = findViewById<SurfaceView>(R.id.surfaceView).layoutParams as ConstraintLayout.LayoutParams
        if (full) {
            // The attributes are assigned back so the window applies the added FLAG_FULLSCREEN.
            window.attributes = window.attributes.apply {
                this.flags = this.flags.or(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            // SYSTEM_UI_FLAG_IMMERSIVE keeps the navigation bar hidden until the user swipes it
            // back.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
            layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            // An empty ratio drops the 16:9 constraint, so with MATCH_PARENT the surface fills its
            // parent.
            layoutParams.dimensionRatio = ""
        } else {
            window.attributes = window.attributes.apply {
                this.flags = this.flags.and(WindowManager.LayoutParams.FLAG_FULLSCREEN.inv())
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            layoutParams.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            // "H,16:9" works out the height from the width, for example a 1080 px width gives a
            // 607 px height.
            layoutParams.dimensionRatio = "H,16:9"
        }
        // Assigning the params back triggers a new layout with the changed height and ratio.
        findViewById<SurfaceView>(R.id.surfaceView).layoutParams = layoutParams
    }

    override fun onBackPressed() {
        // In landscape, back returns to portrait and does not close the player.
        if (requestedOrientation == SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            requestedOrientation = SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * The only extra set is "path", which onCreate requires to be non-empty.
         */
        fun open(context: Context, path: String) {
            val intent = Intent(context, AviPlayerActivity::class.java)
            intent.putExtra("path", path)
            context.startActivity(intent)
        }
    }
}
