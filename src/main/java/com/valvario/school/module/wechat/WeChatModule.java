package com.valvario.school.module.wechat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The WeChat native module, registered by WeChatPackage; it exposes no methods to JS.
 */
public class WeChatModule extends ReactContextBaseJavaModule {

    public WeChatModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS finds this module in NativeModules by this name, so changing it breaks that lookup.
        return "WeChat";
    }
}
