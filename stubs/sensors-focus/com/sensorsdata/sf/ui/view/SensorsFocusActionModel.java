/*
 * Stand-in for Sensors Focus (神策智能运营, not served by any registry): the action of a tapped popup
 * element; the SDK sets its value and extra before it hands it to PopupListener.onPopupClick.
 */
package com.sensorsdata.sf.ui.view;

import org.json.JSONObject;

public enum SensorsFocusActionModel {
    CLOSE,
    OPEN_LINK,
    COPY,
    CUSTOMIZE;

    private String value;
    private JSONObject extra;

    /** The link to open, the text to copy, or the custom action's value. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }
}
