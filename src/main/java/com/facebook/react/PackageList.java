package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's autolinking output: the packages of the linked RN libraries. Only RN's main package
 * registers modules here; the other packages are added by hand in MainReactNativeHost.
 */
public class PackageList {

  /**
   * Neither constructor keeps its argument, so getPackages returns the same list whichever
   * constructor built this object.
   */
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public PackageList(Application application) {
  }

  /** A new mutable list on each call, so the host can append its own packages. */
  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new MainReactPackage()
    ));
  }
}
