package com.renvofen.jlcam.camera.settings

import com.google.gson.annotations.SerializedName

/**
 * One entry of the camera's menu JSON (see PreferenceBuilder); the plain vars are filled by MenuBuilder.
 */
class Menu {
    @SerializedName("Caption")
    var name: String = ""
    @SerializedName("Caption Trans Idx")
    var translateId: Int = 0
    @SerializedName("get cmd")
    var cmd: String = ""
    var item: List<Item> = emptyList()
    var uiType: Int = -1
    var currentPosition: String = ""
    var currentValue: String = ""
    var summary: String = ""

    class Item {
        @SerializedName("Caption")
        var name: String = ""
        @SerializedName("Caption Trans Idx")
        var translateId: Int = 0
        @SerializedName("get cmd")
        var subCmd: String = ""
        // The camera's item type code (0, 3, 7), -1 when absent.
        @SerializedName("type")
        var uiType: Int = -1
        // Sub-items have the same form; MenuBuilder reads their name and sets their id.
        var item: List<Item> = emptyList()
        var id: String = ""
        var value: String = ""
        var valueId: String = ""
    }
}
