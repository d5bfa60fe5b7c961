/*
 * Delegate through which the TurboModule manager finds the app's native modules;
 * canCreateTurboModule and initHybrid are implemented in native code. The nested Builder is what
 * the host supplies, and it creates the delegate from a context and package list.
 * maybeLoadOtherSoLibraries loads the app's module library once, and the static flag then skips
 * any later load.
 */
package com.valvario.school.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplicationTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {

  private static volatile boolean sIsSoLibraryLoaded;

  protected MainApplicationTurboModuleManagerDelegate(
      ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
    super(reactApplicationContext, packages);
  }

  native boolean canCreateTurboModule(String moduleName);

  @Override
  protected native HybridData initHybrid();

  protected synchronized void maybeLoadOtherSoLibraries() {
    if (!sIsSoLibraryLoaded) {
      SoLoader.loadLibrary("valvario_school_appmodules");
      // The flag is set only after loadLibrary returns, so a failed load throws and leaves it
      // false for another try.
      sIsSoLibraryLoaded = true;
    }
  }

  public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {
    protected MainApplicationTurboModuleManagerDelegate build(
        ReactApplicationContext context, List<ReactPackage> packages) {
        return new MainApplicationTurboModuleManagerDelegate(context, packages);
    }
  }    
}
