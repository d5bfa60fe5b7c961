/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. The JS module that receives view events; its calls are recorded on the context
 * (ReactContext.getJSCalls()).
 */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

public interface RCTEventEmitter extends JavaScriptModule {

    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
