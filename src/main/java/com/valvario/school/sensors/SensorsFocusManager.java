/*
 * Starts the Sensors Focus popup SDK against a fixed endpoint and forwards each popup callback to
 * React Native. Every callback logs, builds a SensorsFocusPopup typed "success", "failed", "click"
 * or "close", and posts it through RnEventManager. Only the fields that case carries are filled;
 * the rest stay empty strings.
 */
package com.valvario.school.sensors;

import android.app.Application;

import com.orhanobut.logger.Logger;
import com.valvario.school.event.RnEventManager;
import com.sensorsdata.sf.core.SFConfigOptions;
import com.sensorsdata.sf.core.SensorsFocusAPI;
import com.sensorsdata.sf.ui.listener.PopupListener;
import com.sensorsdata.sf.ui.view.SensorsFocusActionModel;

import org.json.JSONObject;

public class SensorsFocusManager {

    public static void init(final Application application) {
        SensorsFocusAPI.startWithConfigOptions(application,
                new SFConfigOptions("https://focus.example/api/v2")
                        .setPopupListener(new PopupListener() {

                            @Override
                            public void onPopupLoadSuccess(String planId) {
                                Logger.t("SensorsFocusManager").i("onPopupLoadSuccess: planId = %s", planId);
                                RnEventManager.postSensorsFocusPopup(new SensorsFocusPopup("success", planId));
                            }

                            @Override
                            public void onPopupLoadFailed(String planId, int errorCode, String errorMessage) {
                                Logger.t("SensorsFocusManager").i("onPopupLoadFailed: planId = %s, errorCode = %s, errorMessage = %s", planId, errorCode, errorMessage);
                                SensorsFocusPopup popup = new SensorsFocusPopup("failed", planId);
                                // The popup stores strings only, so the int code is concatenated
                                // into text; for example, 404 becomes "404".
                                popup.setErrorCode(errorCode + "");
                                popup.setErrorMessage(errorMessage);
                                RnEventManager.postSensorsFocusPopup(popup);
                            }

                            @Override
                            public void onPopupClick(String planId, SensorsFocusActionModel actionModel) {
                                Logger.t("SensorsFocusManager").i("onPopupClick: planId = %s, actionModel = %s", planId, actionModel);
                                SensorsFocusPopup popup = new SensorsFocusPopup("click", planId);
                                // Any action model other than these four leaves actionBehavior
                                // empty, but its value and extra are still copied below.
                                if (actionModel == SensorsFocusActionModel.CLOSE) {
                                    popup.setActionBehavior("close");
                                } else if (actionModel == SensorsFocusActionModel.OPEN_LINK) {
                                    popup.setActionBehavior("open");
                                } else if (actionModel == SensorsFocusActionModel.COPY) {
                                    popup.setActionBehavior("copy");
                                } else if (actionModel == SensorsFocusActionModel.CUSTOMIZE) {
                                    popup.setActionBehavior("customize");
                                }
                                popup.setActionValue(actionModel.getValue());
                                JSONObject extra = actionModel.getExtra();
                                // A missing extra becomes an empty string, so JavaScript always
                                // receives a string for this field.
                                popup.setActionExtraJson(extra == null ? "" : extra.toString());
                                RnEventManager.postSensorsFocusPopup(popup);
                            }

                            @Override
                            public void onPopupClose(String planId) {
                                Logger.t("SensorsFocusManager").i("onPopupClose: planId = %s", planId);
                                // A close carries only the type and planId, like a successful
                                // load.
                                RnEventManager.postSensorsFocusPopup(new SensorsFocusPopup("close", planId));
                            }
                        }));
    }

}
