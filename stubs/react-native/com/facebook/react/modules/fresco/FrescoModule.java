/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. RN's Fresco module sets up the real Fresco when the context initializes it and
 * nothing has set Fresco up yet; here with Java memory chunks and native code off, since no
 * native library loads on the JVM.
 */
package com.facebook.react.modules.fresco;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class FrescoModule extends ReactContextBaseJavaModule {

    public FrescoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "FrescoModule";
    }

    @Override
    public void initialize() {
        if (!Fresco.hasBeenInitialized()) {
            Context context = getReactApplicationContext().getApplicationContext();
            // Unlike React Native's Fresco module, no OkHttp network fetcher is set up here.
            ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .experiment().setNativeCodeDisabled(true)
                    .build();
            Fresco.initialize(context, config, null, false);
        }
    }
}
