/*
 * Java half of a hybrid object that registers the app's components into a Fabric ComponentFactory.
 * Loading the class first loads the fabricjni native library. register builds an instance whose
 * constructor calls the native initHybrid, and the returned HybridData ties this object to its
 * native counterpart.
 */
package com.valvario.school.newarchitecture.components;

import com.facebook.jni.HybridData;
import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

@DoNotStrip
public class MainComponentsRegistry {

  static {
    SoLoader.loadLibrary("fabricjni");
  }

  @DoNotStrip private final HybridData mHybridData;

  @DoNotStrip
  private MainComponentsRegistry(
      ComponentFactory componentFactory) {
    mHybridData =
        initHybrid(
            componentFactory);
  }

  @DoNotStrip
  public static MainComponentsRegistry register(ComponentFactory componentFactory) {
    return new MainComponentsRegistry(componentFactory);
  }

  @DoNotStrip
  private native HybridData initHybrid(
      ComponentFactory componentFactory);
}
