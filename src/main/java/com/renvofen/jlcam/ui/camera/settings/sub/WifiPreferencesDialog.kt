/*
 * Shows a dialog for editing the Wi-Fi name and password held by a WifiPreference. The fields
 * start from the preference's values, with spaces in the name turned into underscores. OK stays
 * disabled and dimmed while either field is empty. On OK both values are checked against the
 * preference's minimum lengths: a failure shows a toast and closes without saving, and success
 * writes both back and calls notifyChange.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference

class WifiPreferencesDialog(private val context: Context, private val preference: WifiPreference) {

    /**
     * Turns "My Cam 2" into "My_Cam_2". It is applied both when filling the field and when saving.
     */
    private fun formatSSID(ssid:String):String{
        return ssid.replace(" ","_")
    }

    /**
     * 展示设置信息
     */
    fun show(){

        // The listeners capture this variable. It is assigned after show returns, which is before
        // any button can be clicked.
        var alertDialog:AlertDialog?=null

        val view=LayoutInflater.from(context).inflate(R.layout.dialog_wifi_preferences, null).apply {

            val okBtn=findViewById<View>(R.id.okButton)
            val cancelBtn=findViewById<View>(R.id.cancelButton)
            val wifiNameValue=findViewById<EditText>(R.id.wifiNameValueView)
            val wifiPasswordValue=findViewById<EditText>(R.id.passwordValueView)
            wifiNameValue.setText(formatSSID(preference.ssid))
            wifiPasswordValue.setText(preference.password)

            // Matches the prefilled text, since the watcher reacts only to later edits.
            okBtn.apply {
                isEnabled=wifiNameValue.text.isNotEmpty() && wifiPasswordValue.text.isNotEmpty()
                alpha=if(isEnabled) 1f else 0.5f
            }

            cancelBtn.setOnClickListener { alertDialog?.cancel() }

            okBtn.setOnClickListener(object :View.OnClickListener{

                override fun onClick(v: View?) {

                    val ssid=formatSSID(wifiNameValue.text.toString())
                    val pass=wifiPasswordValue.text.toString()

                    // A value that is too short closes the dialog, so the user must reopen it to
                    // retry.
                    if(ssid.length<preference.ssidMinLength) {
                        var text=context.getString(R.string.preference_wifi_ssid_min_length_tip)
                        text=String.format(text,preference.ssidMinLength)
                        Toast.makeText(context,text,Toast.LENGTH_SHORT).show()
                        alertDialog?.cancel()
                        return
                    }

                    if(pass.length<preference.passMinLength) {
                        var text=context.getString(R.string.preference_wifi_password_min_length_tip)
                        text=String.format(text,preference.passMinLength)
                        Toast.makeText(context,text,Toast.LENGTH_SHORT).show()
                        alertDialog?.cancel()
                        return
                    }

                    preference.copy()
                    // Both values are set before notifyChange runs.
                    preference.ssid=ssid
                    preference.password=pass
                    preference.notifyChange()
                    alertDialog?.cancel()
                }
            })

            // Enables the OK button only while both fields have text
            val textWatcher=object :TextWatcher{
                override fun afterTextChanged(s: Editable?) {
                    okBtn.isEnabled=wifiNameValue.text.isNotEmpty() && wifiPasswordValue.text.isNotEmpty()
                    okBtn.alpha=if(okBtn.isEnabled) 1f else 0.5f
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            }

            // One watcher can serve both fields because it rechecks both texts on every change.
            wifiNameValue.addTextChangedListener(textWatcher)
            wifiPasswordValue.addTextChangedListener(textWatcher)

        }

        // Because the dialog is not cancelable, back presses and outside taps leave it open, and
        // only the button handlers close it.
        alertDialog=AlertDialog.Builder(context).setView(view).setCancelable(false).show()

    }

}
