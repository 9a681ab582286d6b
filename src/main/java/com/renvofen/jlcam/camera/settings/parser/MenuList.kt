/*
 * Unwraps the menu JSON's two nesting levels so that callers read menus directly.
 */
package com.renvofen.jlcam.camera.settings.parser

import com.google.gson.annotations.SerializedName
import com.renvofen.jlcam.camera.settings.Menu

/**
 * Setup?GetMenuJson: {"Menu Description":{"Menu":[...]}}.
 */
class MenuList {
    @SerializedName("Menu Description")
    private var description: Description? = null

    /**
     * Empty when either level is missing from the reply.
     */
    val menus: List<Menu> get() = description?.menu ?: emptyList()

    private class Description {
        @SerializedName("Menu")
        var menu: List<Menu>? = null
    }
}
