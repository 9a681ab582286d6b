/*
 * Drives a Wi‑Fi camera's live preview screen for one lifecycle owner, bridging WifiCamera calls
 * to LiveData and callbacks. On each resume it checks the preview and fires onVideoStreamReady
 * after 500 ms, then 2 s later starts battery polling and refreshes the SD card text; on pause,
 * battery polling stops. Pushed camera events (recording stopped, night mode on or off) go through
 * a listener connected in init. User actions run in coroutines and post ResultX values, and an
 * exception or cancellation of the job is turned into a Fail by invokeOnCompletion.
 */
package com.renvofen.jlcam.ui.camera.copy

import android.annotation.SuppressLint

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

import com.renvofen.jlcam.ActionSound
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.camera.CamResponse
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.CameraBatteryStatus
import com.renvofen.jlcam.camera.CameraEventMessage
import com.renvofen.jlcam.camera.CountCallback
import com.renvofen.jlcam.camera.CountTimerWrapper
import com.renvofen.jlcam.camera.ResultX
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import com.renvofen.jlcam.ex.MIN_CLICK_DELAY_TIME

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import unnamed.MLog

@SuppressLint("NullSafeMutableLiveData")
class ControlPreviewViewModel(owner: LifecycleOwner) : LiveCoroutineScope(owner) {

    /**
     * Receives the signal that the preview stream can be shown; checkPreviewEnable raises it after
     * enabling the preview.
     */
    interface Event {
        /**
         * video stream status ready
         */
        fun onVideoStreamReady()
    }

    var event: Event? = null
    /**
     * Timestamp of the last accepted or rejected powerOff tap; starting at 0 lets the first tap
     * through.
     */
    private var lastClickTime: Long = 0
    /**
     * Backing field for actionSound, created on first use so that onRelease frees a player only if
     * one was made.
     */
    private var _actionSound: ActionSound? = null
    /**
     * Connected in init; the handlers below run whenever the camera pushes an event code.
     */
    private val _eventMessage = object : CameraEventMessage.EventMessage {
        override fun onEventMessage(event: Int, data: Any?) {
            MLog.d("CameraEventMessage:onEventMessage:$event")
            // Other codes are only logged.
            when(event){
                // A recording that ended without a call to record still stops the timer and posts
                // a stopped VideoCapture event.
                CameraEventMessage.EVENT_REC_STOP->{
                    stopRec()
                }
                CameraEventMessage.EVENT_NIGHTMODE_OPEN->{
                    nightModeEvent.value = true
                }
                CameraEventMessage.EVENT_NIGHTMODE_CLOSE->{
                    nightModeEvent.value = false
                }
            }
        }
    }

    var batteryEvent: ((percent: Int) -> Unit)? = null
    var sdcardInfoEvent: ((info: String) -> Unit)? = null

    /**
     * Read only once, when recTimer is first built, so it must be set before the first record or
     * stop event; later assignments never reach the timer.
     */
    var recTimerResult: ((count: Int) -> Unit)? = null

    init {
        // checks the preview on resume and stops battery polling on pause
        owner.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onOwnerResume() {
                checkPreviewEnable()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onOwnerPause() {
                onPause()
            }
        })
        // Binds the listener to the owner so the event channel follows its lifecycle.
        CameraEventMessage(owner,_eventMessage).connectTo()
        updateSdcardInfo()
    }

    /**
     * NONE skips locking, so the first access must come from one thread; if recTimerResult is null
     * at that moment, the timer gets no callback.
     */
    private val recTimer by lazy(LazyThreadSafetyMode.NONE) {
        CountTimerWrapper().also {
            it.countCallback = recTimerResult?.let { callback ->
                CountCallback { count ->
                    callback(count)
                }
            }
        }
    }
    /**
     * Frees the sound player if it was ever created, after the base class has done its own
     * release.
     */
    override fun onRelease() {
        super.onRelease()
        _actionSound?.release()
    }
    private val actionSound: ActionSound
        get() {
            if (_actionSound == null) {
                _actionSound = ActionSound()
            }
            // The throw cannot trigger here, because the field was just assigned and access is not
            // shared between threads.
            return _actionSound ?: throw NullPointerException()
        }
    /**
     * Polls battery level in this scope and forwards each percent to batteryEvent; start and stop
     * are driven by onResume and onPause.
     */
    private val batteryStatus = CameraBatteryStatus(scope) { percent ->
        batteryEvent?.invoke(percent)
    }

    /**
     * video url
     */
    val videoUrl: String
        get() = CameraApi.VIDEO_STREAM_URL

    /**
     * night mode support
     */
    val supportNightMode get() = WifiCamera.featuresEnable.nightMode
    val supportPrint get() = WifiCamera.featuresEnable.remoteImagePrint

    /**
     * Not tied to the lifecycle directly; only checkPreviewEnable calls it, after its delays.
     */
    private fun onResume() {
        batteryStatus.start()
        updateSdcardInfo()
    }

    internal fun onPause() {
        batteryStatus.stop()
    }

    /**
     * Checks that the camera preview is enabled, then reports the stream as ready
     * and resumes the battery and sdcard status updates.
     */
    internal fun checkPreviewEnable() {
        // Timeline: preview check at 0 ms, stream-ready callback at 500 ms, battery start and SD
        // refresh at 2500 ms.
        launch {
            WifiCamera.checkPreviewEnable()
            delay(500)
            event?.onVideoStreamReady()
            delay(2000)
            onResume()
        }

    }

    private fun updateSdcardInfo() {
        scope.launch {
            val sdCardInfo = WifiCamera.getSDCardInfo()
            sdCardModeEvent.value = sdCardInfo.hasSdCard
            // Divides by 1024 three times, the last time as a Float, so 3221225472 bytes becomes
            // 3.0 and is shown as "3.0GB"; String.format uses the default locale, so the decimal
            // mark can differ.
            val used = sdCardInfo.usedSize / 1024 / 1024 / 1024f
            val total = sdCardInfo.totalSize / 1024 / 1024 / 1024f
            sdcardInfoEvent?.invoke(String.format("%.1fGB/%.1fGB", used, total))
            MLog.d("sdCardInfo:" + sdCardInfo.usedSize)
        }
    }

    /**
     * video stop event
     */
    private fun stopRec() {
        recTimer.stopCount()
        actionEvent.value = ResultX.Success(ActionEvent("VideoCapture", false, null))
    }

    /**
     * action feedback event
     */
    val actionButtonDisplayEvent = MutableLiveData<Boolean>()
    /**
     * Success carries an ActionEvent, while Fail carries either a translated error text or the
     * throwable that ended the job.
     */
    val actionEvent = MutableLiveData<ResultX<ActionEvent>>()

    /**
     * mode change feedback event
     */
    val modeChangeEvent = MutableLiveData<ResultX<String>>()

    fun changeMode(mode: String) {
        launch {
            // A rejected mode change posts Fail(null), so observers cannot tell it apart from an
            // exception by the info field alone.
            modeChangeEvent.value = if (WifiCamera.setMode(mode).success) ResultX.Success(mode)
            else ResultX.Fail(null)
            // wait result
            delay(500)
        }.invokeOnCompletion {
            // A non-null cause is an exception or a cancellation, and it replaces any value
            // already posted.
            if (it != null) modeChangeEvent.value = ResultX.Fail(it)
        }
    }


    /**
     * camera power off
     */
    fun powerOff(block: ((isSuccess: Boolean) -> Unit)) {
        // A tap within MIN_CLICK_DELAY_TIME reports false and restarts the window, so a run of
        // quick taps keeps being refused.
        if (System.currentTimeMillis() - lastClickTime <= MIN_CLICK_DELAY_TIME) {
            block(false)
            lastClickTime = System.currentTimeMillis()
            return
        }
        // When the phone is not on the camera's access point, block is never called.
        if (!WifiCamera.isCameraAP(AppContext.get())){
            return
        }
        scope.launch {
            block(WifiCamera.powerOff())
            // Stamped only after the power-off request returns, so the debounce window starts when
            // the reply arrives.
            lastClickTime = System.currentTimeMillis()
        }
    }

    val nightModeEvent = MutableLiveData<Boolean>()
    fun setNightMode(on: Boolean) {
        launch {
            // A failed response leaves the value unchanged; only an exception, below, posts the
            // opposite state.
            if (WifiCamera.setNightMode(on).success) nightModeEvent.value = on
        }.invokeOnCompletion {
            if (it != null) nightModeEvent.value = !on
        }
    }

    /**
     * True when the camera reports an SD card; refreshed at start, on resume, and after a capture
     * or a stopped recording.
     */
    val sdCardModeEvent = MutableLiveData<Boolean>()

        /**
         * video start or stop
         */
        fun record(start: Boolean) {
            // The sound plays before the request, so it plays even when recording fails.
            actionSound.rec(AppContext.get())
            launch {
                val response = WifiCamera.record(start)
                actionEvent.value = if (response.success) {
                    if (start) recTimer.startCount()
                    else {
                        recTimer.stopCount()
                        // video stop need fresh sdcard info
                        updateSdcardInfo()
                    }
                    ResultX.Success(ActionEvent("VideoCapture", start, response))
                } else {
                    // The error text is translated only when both an id other than -1 and a
                    // message exist; otherwise, or with no translator, info is empty.
                    ResultX.Fail(
                        info = if (response.errorMsgTrnId != -1 && response.errorMsg.isNotEmpty())
                            WifiCamera.translate?.getTranslateById(
                                response.errorMsgTrnId, response.errorMsg
                            ) ?: ""
                        else ""
                    )
                }
            }.invokeOnCompletion {
                // An exception also stops the timer, so the counter does not keep running after a
                // failed start.
                if (it != null) {
                    actionEvent.value = ResultX.Fail(it)
                    recTimer.stopCount()
                }
            }
        }

        /**
         * take photo
         */
        fun capture(print: Boolean) {
            // The print flag is passed unchanged to WifiCamera.photo.
            actionSound.capture(AppContext.get())
            launch {
                val response = WifiCamera.photo(print)
                actionEvent.value = if (response.success) {
                    // after photo should update sdcard info
                    updateSdcardInfo()
                    ResultX.Success(
                        ActionEvent(
                            "PhotoCapture",
                            response = response
                        )
                    )
                } else {
                    // translated error message
                    ResultX.Fail(
                        info = if (response.errorMsgTrnId != -1 && response.errorMsg.isNotEmpty())
                            WifiCamera.translate?.getTranslateById(
                                response.errorMsgTrnId, response.errorMsg
                            ) ?: ""
                        else ""
                    )
                }
            }.invokeOnCompletion {
                if (it != null) actionEvent.value = ResultX.Fail(it)
            }
        }

    /**
     * mode is "VideoCapture" or "PhotoCapture", start tells whether recording is now running, and
     * response is the camera reply when there is one.
     */
    data class ActionEvent(val mode: String, val start: Boolean = false, val response: CamResponse? = null)
}
