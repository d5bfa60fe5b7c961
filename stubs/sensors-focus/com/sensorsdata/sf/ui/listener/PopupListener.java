/* Stand-in for Sensors Focus (神策智能运营, not served by any registry): what happens to a marketing popup. */
package com.sensorsdata.sf.ui.listener;

import com.sensorsdata.sf.ui.view.SensorsFocusActionModel;

public interface PopupListener {

    void onPopupLoadSuccess(String planId);

    void onPopupLoadFailed(String planId, int errorCode, String errorMessage);

    void onPopupClick(String planId, SensorsFocusActionModel actionModel);

    void onPopupClose(String planId);
}
