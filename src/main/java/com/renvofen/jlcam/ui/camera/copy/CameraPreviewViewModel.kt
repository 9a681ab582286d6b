/*
 * Drives the Wi-Fi camera's live preview screen. Mode, night-mode, record, photo and power-off
 * requests go to WifiCamera inside coroutines, and their results come back to the UI as LiveData
 * values or plain callbacks. Events pushed by the camera arrive through a CameraEventMessage
 * listener and feed the same LiveData. Battery polling starts only after checkPreviewEnable has
 * waited for the stream, and it stops on the owner's ON_PAUSE. The record timer and the sound
 * player are built lazily, and onRelease releases the sound player if one was created.
 */
package com.renvofen.jlcam.ui.camera.copy

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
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

class CameraPreviewViewModel constructor(owner: LifecycleOwner) :LiveCoroutineScope(owner) {
    private var _actionSound: ActionSound? = null
    var event :Event? = null

    interface Event{
        fun onVideoStreamReady()
    }

    val actionButtonDisplayEvent = MutableLiveData<Boolean>()
    data class ActionEvent(val mode:String,val start :Boolean = false,val response:CamResponse? = null)
    val actionEvent = MutableLiveData<ResultX<ActionEvent>>()
    val supportNightMode get() = WifiCamera.featuresEnable.nightMode
    val supportPrint get() = WifiCamera.featuresEnable.remoteImagePrint
    val modeChangeEvent = MutableLiveData<ResultX<String>>()
    val nightModeEvent = MutableLiveData<Boolean>()
    val sdCardModeEvent = MutableLiveData<Boolean>()
    var sdcardInfoEvent :((String)->Unit)?=null
    var batteryEvent: ((Int)->Unit)?=null

    /**
     * A stop-recording event from the camera goes through stopRec, so the timer stops and
     * observers see a stopped VideoCapture even when the stop came from the camera. Night-mode
     * events copy the camera's state into nightModeEvent, and any other event code is ignored.
     */
    private val _eventMessage = object:CameraEventMessage.EventMessage{
        override fun onEventMessage(event: Int, data: Any?) {
            MLog.d("CameraEventMessage:onEventMessage:${event}")
            when(event){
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
    /**
     * Time of the last power-off attempt, which powerOff compares against to reject rapid repeat
     * taps.
     */
    private var lastClickTime :Long = 0
    override fun onRelease() {
        super.onRelease()
        _actionSound?.release()
    }

    /**
     * Builds the ActionSound on first access, so none exists until a record or capture sound
     * plays.
     */
    private val actionSound :ActionSound get() {
        if(_actionSound==null){
            _actionSound = ActionSound()
        }
        return _actionSound ?: throw NullPointerException()
    }
    init {
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if(event==Lifecycle.Event.ON_PAUSE){
                    onPause()
                }
            }
        })
        CameraEventMessage(owner,_eventMessage).connectTo()
        updateSdcardInfo()
    }
    /**
     * recTimerResult is read only once, when the timer is first built, so it must be set before
     * the first record or stop. A later assignment never reaches the timer.
     */
    private val recTimer by lazy(LazyThreadSafetyMode.NONE){ CountTimerWrapper().apply { countCallback = recTimerResult?.let{ CountCallback(it) } } }
    var recTimerResult :((result :Int)->Unit)? = null
    /**
     * Each battery reading is forwarded to whatever batteryEvent holds at that moment.
     */
    private val batteryStatus = CameraBatteryStatus(scope) { batteryEvent?.invoke(it) }
    private fun onResume(){
        batteryStatus.start()
        updateSdcardInfo()
    }
    internal fun onPause(){
        batteryStatus.stop()
    }
    private fun updateSdcardInfo(){
        scope.launch {
            val info =  WifiCamera.getSDCardInfo()
            sdCardModeEvent.value = info.hasSdCard
            // The byte count is divided by 1024 twice as integers, then by 1024.0f. For example,
            // usedSize 1610612736 gives 1536, then 1.5, shown as "1.5GB".
            val used = (info.usedSize/1024L/1024L /1024.0f)
            val total = (info.totalSize/1024L/1024L /1024.0f)
            sdcardInfoEvent?.invoke(String.format("%.1fGB/%.1fGB",used,total))
            MLog.d("sdCardInfo:${info.usedSize}")
        }
    }
    private fun stopRec(){
        recTimer.stopCount()
        actionEvent.value = ResultX.Success( ActionEvent("VideoCapture", false) )
    }
    fun changeMode(mode :String){
        launch{
            modeChangeEvent.value = if(WifiCamera.setMode(mode).success){ ResultX.Success(mode)
            }else{ ResultX.Fail(null) }
            // The job stays active 500 ms after the result is published, and a cancellation in
            // that window still reaches the completion handler.
            delay(500)
        }.invokeOnCompletion {
            it?.let{
                modeChangeEvent.value = ResultX.Fail(it)
            }
        }
    }
    fun powerOff(block :(Boolean)->Unit){
        // A tap within MIN_CLICK_DELAY_TIME of the last attempt reports false and restarts the
        // window, so steady tapping keeps being rejected.
        if((System.currentTimeMillis()-lastClickTime)<=MIN_CLICK_DELAY_TIME){
            block(false)
            lastClickTime = System.currentTimeMillis()
            return
        }
        // When the phone is not on the camera's access point, the call returns without ever
        // invoking block.
        if(WifiCamera.isCameraAP(AppContext.get()).not()){
            return
        }
        scope.launch {
            block(WifiCamera.powerOff())
            lastClickTime = System.currentTimeMillis()
        }
    }
    fun setNightMode(on :Boolean){
        launch {
            val result = WifiCamera.setNightMode(on)
            if(result.success){
                nightModeEvent.value = on
            }
        }.invokeOnCompletion {
            it?.let{
                nightModeEvent.value =!on
            }
        }
    }
    fun record(start :Boolean){
        // The sound plays before the request is sent, whether or not the request succeeds.
        actionSound.rec(AppContext.get())
        launch {
            val result = WifiCamera.record(start)
            actionEvent.value = if(result.success){
                if(start){
                    recTimer.startCount()
                }else{
                    recTimer.stopCount()
                    updateSdcardInfo()
                }
                ResultX.Success(ActionEvent("VideoCapture",start,result))
            }else{
                // The failure gets a translated message only when the response has a translation
                // id other than -1 and a non-empty message. Otherwise, or when there is no
                // translator, the info is empty.
                ResultX.Fail( info = if(result.errorMsgTrnId!=-1&&result.errorMsg.isNotEmpty()){
                    WifiCamera.translate?.getTranslateById(result.errorMsgTrnId,result.errorMsg)?:""
                }else{
                    ""
                })
            }
        }.invokeOnCompletion {
            // The timer is also stopped here, so an exception leaves no count running.
            it?.let{
                actionEvent.value = ResultX.Fail(it)
                recTimer.stopCount()
            }
        }
    }
    fun capture(print :Boolean){
        actionSound.capture(AppContext.get())
        launch {
            val result = WifiCamera.photo(print)
            actionEvent.value = if(result.success){
                // A saved photo changes card usage, so the SD-card summary is refreshed.
                updateSdcardInfo()
                ResultX.Success(ActionEvent("PhotoCapture",response =  result))
            }else{
                ResultX.Fail( info = if(result.errorMsgTrnId!=-1&&result.errorMsg.isNotEmpty()){
                    WifiCamera.translate?.getTranslateById(result.errorMsgTrnId,result.errorMsg)?:""
                }else{
                    ""
                })
            }
        }.invokeOnCompletion {
            it?.let{
                actionEvent.value = ResultX.Fail(it)
            }
        }
    }

    val videoUrl get() = CameraApi.VIDEO_STREAM_URL
    /**
     * The delays space out the steps: the stream-ready callback fires 500 ms after the enable
     * check, then battery polling and an SD-card refresh start 2 s later.
     */
    internal fun checkPreviewEnable(){
        launch {
            WifiCamera.checkPreviewEnable()
            delay(500)
            event?.onVideoStreamReady()
            delay(2000)
            onResume()
        }
    }
}
