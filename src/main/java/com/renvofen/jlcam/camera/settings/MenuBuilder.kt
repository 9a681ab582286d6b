/*
 * Fills in the display fields of each given Menu from two JSON strings, one holding translations
 * and one holding current values. getMenuList parses both strings once, passes every menu through
 * menuWrapper, and returns the same list with its entries changed in place. menuWrapper sets the
 * name, position, summary and uiType first. It then numbers the items and resolves their values,
 * and only after that derives currentValue, because that lookup matches item ids that the
 * numbering step assigns.
 */
package com.renvofen.jlcam.camera.settings

import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceCurrentValues
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceTranslate

class MenuBuilder(
    private val translateJson: String,
    private val currentValueJson: String,
    private val menuList: List<Menu>
) {
    private val typeConverter = MenuTypeConverter()

    companion object {
        // The "on" id is "0" and the "off" id is "1", so callers comparing a switch value must not
        // read these as numeric truth values.
        const val ID_OFF = "1"
        const val ID_ON = "0"
    }

    fun getMenuList(): List<Menu> {
        val preferenceTranslate = PreferenceTranslate(translateJson)
        val preferenceCurrentValues = PreferenceCurrentValues(currentValueJson)
        menuList.forEach {
            menuWrapper(it, preferenceTranslate, preferenceCurrentValues)
        }
        // The returned list is the constructor's own list, not a copy.
        return menuList
    }

    /**
     * True only for a menu with exactly two items whose first item has a non-empty subCmd; such a
     * menu takes its summary from that subCmd instead of its own cmd.
     */
    private fun hasSummary(menu: Menu): Boolean {
        return menu.item.size == 2 && menu.item[0].subCmd.isNotEmpty()
    }

    private fun menuWrapper(
        m: Menu,
        translate: PreferenceTranslate,
        currentValue: PreferenceCurrentValues
    ) {
        m.name = translate.getTranslateById(m.translateId, m.name)
        m.currentPosition = currentValue.getCurrentValue(m.cmd)
        if (hasSummary(m)) {
            m.summary = currentValue.getCurrentValue(m.item[0].subCmd)
        } else {
            m.summary = currentValue.getCurrentValue(m.cmd)
        }
        m.uiType = typeConverter.convertByCmd(m.cmd)
        m.item.forEachIndexed { i, item ->
            item.id = i.toString()
            // Items with a raw type of -1 keep it; every other raw type is replaced by its
            // converted code.
            if (item.uiType != -1) {
                item.uiType = typeConverter.convertByType(item.uiType)
            }
            // Only menus of type 108 or 110 read a value per item, each keyed by the item's own
            // subCmd.
            when (m.uiType) {
                108 -> {
                    item.value = currentValue.getCurrentValue(item.subCmd)
                }

                110 -> {
                    item.value = currentValue.getCurrentValue(item.subCmd)
                    // For a type-100 item the fetched value is a sub-item index. For example, a
                    // value of "2" is kept in valueId and replaced by the third sub-item's name,
                    // or by "" if no sub-item has that id.
                    if (item.uiType == 100) {
                        item.valueId = item.value
                        item.item.forEachIndexed { i, subItem ->
                            subItem.id = i.toString()
                        }
                        item.value = item.item.find { it.id == item.valueId }?.name ?: ""
                    }
                }
            }
            item.name = translate.getTranslateById(item.translateId, item.name)
        }
        // Item ids are their index strings, so for types 100 and 108 a currentPosition of "1"
        // shows the second item's name; other types show the raw position.
        m.currentValue = if (m.uiType == 100 || m.uiType == 108) {
            m.item.find { it.id == m.currentPosition }?.name ?: ""
        } else {
            m.currentPosition
        }
    }

}
