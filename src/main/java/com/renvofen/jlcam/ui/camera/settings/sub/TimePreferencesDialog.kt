/*
 * Collects a time from a keypad of digit buttons and shows it as two-digit hour, minute and
 * optional second fields, returned as text such as "08:30" or "08:30:15". Callers set starting
 * values and bounds with setHour, setMinute and setSec, and must do so before onCreate copies them
 * into the views. The field index is shared state: 0 seconds, 1 minutes, 2 hours, 3 finished. Each
 * pair of typed digits moves it one step from seconds towards hours, and tapping a field or its
 * label jumps straight to that field.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.renvofen.jlcam.R

import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog

@SuppressLint("SetTextI18n")
class TimePreferencesDialog(context: Context, private val hm: Boolean): BottomSettingsDialog<String>(context) {

    /**
     * Routes each tap by view id. Digit buttons pass their own label text to setValue, so each
     * label must be a single digit that parses as an integer. Field views and their name labels
     * select index 2, 1 or 0.
     */
    private val onClickEvent = View.OnClickListener {
        when(it.id){
            cn.rxt.jlcam.sdcamera.R.id.backspaceView->{backspace()}
            cn.rxt.jlcam.sdcamera.R.id.hourNameTextView,cn.rxt.jlcam.sdcamera.R.id.hourTextView->select(2)
            cn.rxt.jlcam.sdcamera.R.id.minuteNameTextView,cn.rxt.jlcam.sdcamera.R.id.minuteTextView->select(1)
            cn.rxt.jlcam.sdcamera.R.id.number0View,cn.rxt.jlcam.sdcamera.R.id.number1View,
            cn.rxt.jlcam.sdcamera.R.id.number2View,cn.rxt.jlcam.sdcamera.R.id.number3View,
            cn.rxt.jlcam.sdcamera.R.id.number4View,cn.rxt.jlcam.sdcamera.R.id.number5View,
            cn.rxt.jlcam.sdcamera.R.id.number6View,cn.rxt.jlcam.sdcamera.R.id.number7View,
            cn.rxt.jlcam.sdcamera.R.id.number8View,cn.rxt.jlcam.sdcamera.R.id.number9View-> {
                val value=(it as TextView).text.toString()
                setValue(value)
            }
            cn.rxt.jlcam.sdcamera.R.id.secNameTextView,cn.rxt.jlcam.sdcamera.R.id.secTextView->select(0)
        }
    }

    /**
     * 最大值 数据和文字分离了
     */
    private val maxValueArray= intArrayOf(59, 59, 23)
    /**
     * 最小值 数据和文字分离了
     */
    private val minValueArray= intArrayOf(0, 0, 0)

    /**
     * Current field: 0 seconds, 1 minutes, 2 hours. A value of 3 means all fields are filled, and
     * further digits are ignored until backspace or a field tap.
     */
    private var index=0

    /**
     * Starting hour as two digits, empty until setHour runs. The same holds for _minute and _sec,
     * and an empty value leaves the layout's own text in place.
     */
    private var _hour=""

    private var _minute=""

    private var _sec=""

    /**
     * Digits typed so far into the current field, never more than two.
     */
    private var numberStr=""

    override fun contentLayout(): Int {
        return R.layout.dialog_time
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.number0View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number1View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number2View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number3View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number4View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number5View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number6View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number7View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number8View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number9View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.hourTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.minuteTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.secTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.hourNameTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.minuteNameTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.secNameTextView).setOnClickListener(onClickEvent)
        findViewById<ImageButton>(R.id.backspaceView).setOnClickListener(onClickEvent)

        // With hm the seconds field and its label are hidden, and entry starts at minutes, so
        // typing fills minutes and then hours.
        if(hm){ select(1);findViewById<TextView>(R.id.secTextView).visibility=View.GONE
                findViewById<TextView>(R.id.secNameTextView).visibility=View.GONE
        }else{
            select(0)
        }

        // Starting values reach the views only here, so setters called after the dialog is created
        // change nothing on screen.
        if(_hour.length>0) {findViewById<TextView>(R.id.hourTextView).text=_hour}
        if(_minute.length>0){findViewById<TextView>(R.id.minuteTextView).text=_minute}
        if(_sec.length>0){findViewById<TextView>(R.id.secTextView).text=_sec}
    }

    /**
     * 完成  关闭当前窗口
     */
    override fun doneButtonClickEvent() {
        super.doneButtonClickEvent()
        cancel()
    }

    /**
     * Sets the hour bounds used while typing and the starting hour, capped and padded, so h 7 with
     * max 23 gives "07". Returns this so calls can be chained.
     */
    fun setHour(h:Int, min:Int, max:Int): TimePreferencesDialog {
        // The clamp reads the upper bound given here, so with max 99 an hour of 30 shows as 30.
        // The lower bound is not applied to the initial value.
        minValueArray[2]=min
        maxValueArray[2]=max
        _hour="%02d".format(h.coerceAtMost(maxValueArray[2]))
        return this
    }

    /**
     * Same as setHour for minutes at index 1, so m 75 with max 59 starts at "59".
     */
    fun setMinute(m:Int,min:Int, max:Int): TimePreferencesDialog{
        minValueArray[1]=min
        maxValueArray[1]=max
        _minute="%02d".format(m.coerceAtMost(maxValueArray[1]))
        return this
    }

    /**
     * Same for seconds at index 0. When hm is true the value is hidden and left out of the result.
     */
    fun setSec(s:Int,min:Int,max:Int): TimePreferencesDialog{
        minValueArray[0]=min
        maxValueArray[0]=max
        _sec="%02d".format(s.coerceAtMost(maxValueArray[0]))
        return this
    }

    /**
     * Reads the displayed text rather than the stored fields, so the result reflects typed digits.
     */
    override fun getResult(): String {
        val h=findViewById<TextView>(R.id.hourTextView).text.toString()
        val m=findViewById<TextView>(R.id.minuteTextView).text.toString()
        val s=findViewById<TextView>(R.id.secTextView).text.toString()
        return if(hm){ "$h:$m" }else "$h:$m:$s"
    }

    /**
     * 退格 向后退一步
     */
    private fun backspace(){
        // Once every field is filled, backspace resets all three to "00" and restarts at the first
        // field. Otherwise it clears only the current field.
        if(index>=3){
            findViewById<TextView>(R.id.secTextView).text="00"
            findViewById<TextView>(R.id.minuteTextView).text="00"
            findViewById<TextView>(R.id.hourTextView).text="00"
            select(if(hm) 1 else 0)
        }else {
            when (index) {
                0 -> findViewById<TextView>(R.id.secTextView)
                1 -> findViewById<TextView>(R.id.minuteTextView)
                else -> findViewById<TextView>(R.id.hourTextView)
            }.text = "00"
            // The erased digits are dropped, so the next digit starts the field again.
            numberStr = ""
        }
    }

    /**
     * 0秒，1分，2小时
     */
    private fun select(position:Int){
        // Clearing the partial digits makes entry in the new field start fresh.
        index=position
        numberStr=""
        tintTextView(position)
    }

    /**
     * Marks only the field at position and its label as selected, so position 3 leaves none
     * selected.
     */
    private fun tintTextView(position: Int){
        //秒
        findViewById<TextView>(R.id.secTextView).apply {
            isSelected=position==0
            this@TimePreferencesDialog.findViewById<TextView>(R.id.secNameTextView).isSelected=isSelected
        }
        //分钟
        findViewById<TextView>(R.id.minuteTextView).apply {
            isSelected=position==1
            this@TimePreferencesDialog.findViewById<TextView>(R.id.minuteNameTextView).isSelected=isSelected
        }
        //小时
        findViewById<TextView>(R.id.hourTextView).apply {
            isSelected=position==2
            this@TimePreferencesDialog.findViewById<TextView>(R.id.hourNameTextView).isSelected=isSelected
        }
    }

    /**
     * Appends one digit and shows the partial number clamped to the current field's bounds. For
     * minutes with 0..59, typing "7" shows "07", then "5" makes 75, which shows as "59", and entry
     * moves to hours. With min 5, a first digit 0 shows "05".
     */
    private fun setValue(value:String){

        // Without this return, index 3 would read past the end of the bound arrays.
        if(index>=3) return

        numberStr += value
        tintTextView(index)
        val valueInt=numberStr.toInt()
        (when(index){
            0-> findViewById<TextView>(R.id.secTextView)
            1-> findViewById<TextView>(R.id.minuteTextView)
            else-> findViewById<TextView>(R.id.hourTextView)
        }).apply {
            text="%02d".format(valueInt.coerceAtLeast( minValueArray[index]).coerceAtMost(maxValueArray[index]))
        }

        if(numberStr.length>=2){
            index++
            tintTextView(index)
            numberStr=""
        }
    }

}
