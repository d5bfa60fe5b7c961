package com.valvario.school;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.valvario.school.module.PYSchoolPackage;
import com.valvario.school.module.alipay.AlipayPackage;
import com.valvario.school.module.scanner.ScannerPackage;
import com.valvario.school.module.wechat.WeChatPackage;
import com.valvario.school.update.UpdateManager;

import java.util.List;

/**
 * React Native host configuration: autolinked packages plus four added by hand, a bundle path
 * chosen by UpdateManager, the "index" entry module, Hermes on, and both the new architecture and
 * developer support off.
 */
public class MainReactNativeHost extends DefaultReactNativeHost {

  private final Application mApplication;

  public MainReactNativeHost(Application application) {
    super(application);
    mApplication = application;
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // With developer support off, no dev server is used; the bundle comes from getJSBundleFile or
    // the packaged asset.
    return false;
  }

  @Override
  protected List<ReactPackage> getPackages() {
    // The manual packages are appended to the list that PackageList returns, and that same list is
    // returned.
    @SuppressWarnings("UnnecessaryLocalVariable")
    List<ReactPackage> packages = new PackageList(this).getPackages();
    // 手动添加无法自动链接的 Packages
    packages.add(new PYSchoolPackage());
    packages.add(new WeChatPackage());
    packages.add(new AlipayPackage());
    packages.add(new ScannerPackage());
    return packages;
  }

  @Override
  protected String getJSBundleFile() {
    // If this returns null, the host falls back to the bundle asset packaged in the APK.
    return UpdateManager.getJSBundleFile(mApplication);
  }

  @Override
  protected String getJSMainModuleName() {
    return "index";
  }

  @Override
  protected boolean isNewArchEnabled() {
    return false;
  }

  @Override
  protected Boolean isHermesEnabled() {
    return Boolean.TRUE;
  }
}
