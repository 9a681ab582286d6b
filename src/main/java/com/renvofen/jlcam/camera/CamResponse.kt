package com.renvofen.jlcam.camera

import com.google.gson.annotations.SerializedName

/**
 * The camera's answer to a command, e.g. {"Result":0} or
 * {"Result":1,"Error":"Busy","ErrorMsg":"Recording","ErrorMsgTrnId":20}.
 */
class CamResponse {
    @SerializedName("Result")
    var code: Int = 0
    @SerializedName("Error")
    var error: String = ""
    @SerializedName("ErrorMsg")
    var errorMsg: String = ""
    // Index into the translation dictionary, -1 when the camera sends none.
    @SerializedName("ErrorMsgTrnId")
    var errorMsgTrnId: Int = -1

    val success get() = code == 0
}
