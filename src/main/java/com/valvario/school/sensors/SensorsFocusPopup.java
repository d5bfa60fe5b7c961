/*
 * Holds one popup event on its way to JavaScript. The constructor sets type and planId, the other
 * five fields start as empty strings, and setters fill them according to the event kind. toMap
 * copies all seven fields into a React Native WritableMap under keys named after the fields, and
 * toString lists the same fields for logging.
 */
package com.valvario.school.sensors;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class SensorsFocusPopup {

    private String type;
    private String planId;
    private String errorCode;
    private String errorMessage;
    private String actionBehavior;
    private String actionValue;
    private String actionExtraJson;

    public SensorsFocusPopup(String type, String planId) {
        this.type = type;
        this.planId = planId;

        // These defaults mean a field no setter touched reaches JavaScript as "" rather than null.
        this.errorCode = "";
        this.errorMessage = "";
        this.actionBehavior = "";
        this.actionValue = "";
        this.actionExtraJson = "";
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setActionBehavior(String actionBehavior) {
        this.actionBehavior = actionBehavior;
    }

    public void setActionValue(String actionValue) {
        this.actionValue = actionValue;
    }

    public void setActionExtraJson(String actionExtraJson) {
        this.actionExtraJson = actionExtraJson;
    }

    @Override
    public String toString() {
        return "SensorsFocusPopup{" +
                "type='" + type + '\'' +
                ", planId='" + planId + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", actionBehavior='" + actionBehavior + '\'' +
                ", actionValue='" + actionValue + '\'' +
                ", actionExtraJson='" + actionExtraJson + '\'' +
                '}';
    }

    /**
     * Builds a new map on each call; a "click" event, for example, has "click" under type and its
     * planId under planId.
     */
    public WritableMap toMap() {
        WritableMap map = Arguments.createMap();
        map.putString("type", type);
        map.putString("planId", planId);
        map.putString("errorCode", errorCode);
        map.putString("errorMessage", errorMessage);
        map.putString("actionBehavior", actionBehavior);
        map.putString("actionValue", actionValue);
        map.putString("actionExtraJson", actionExtraJson);
        return map;
    }

}
