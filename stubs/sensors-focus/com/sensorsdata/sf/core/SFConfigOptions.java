/* Stand-in for Sensors Focus (神策智能运营, not served by any registry): the SDK options and their popup listener. */
package com.sensorsdata.sf.core;

import com.sensorsdata.sf.ui.listener.PopupListener;

public class SFConfigOptions {

    private final String apiBaseUrl;
    private PopupListener popupListener;

    public SFConfigOptions(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public SFConfigOptions setPopupListener(PopupListener popupListener) {
        this.popupListener = popupListener;
        return this;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public PopupListener getPopupListener() {
        return popupListener;
    }
}
