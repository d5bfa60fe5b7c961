/*
 * Tests the app's start under Robolectric. After MainApplication.onCreate, the first test expects
 * SoLoader, the download directory, the shared trust manager and the customer-service image loader
 * to be ready, while the React context, Unicorn and consent are not. The second test installs a
 * newly generated certificate as the package signature. It then expects the privacy launcher to
 * call System.exit with status 0; a SecurityManager turns that exit into an ExitException.
 */
package com.valvario.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.ReactNativeBlobUtil.ReactNativeBlobUtilUtils;
import com.facebook.react.ReactInstanceManager;
import com.facebook.soloader.SoLoader;
import com.qiyukf.unicorn.api.Unicorn;
import com.valvario.school.qiyu.FrescoImageLoader;
import com.valvario.school.upgrade.utils.AppFileHelper;

import java.security.Permission;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: MainApplication.onCreate, then the launcher's signature gate. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void applicationStartsWithoutReactContextOrSdksBeforeConsent() {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    assertEquals(app, MainApplication.getInstance());
    assertNotNull(ReactNativeBlobUtilUtils.sharedTrustManager);
    assertNotNull(AppFileHelper.getDownloadDir());
    assertTrue(SoLoader.isInitialized());
    assertTrue(Unicorn.getImageLoader() instanceof FrescoImageLoader);
    // The image loader is set while the SDK itself stays uninitialized before consent.
    assertFalse(Unicorn.isInitialized());
    ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
    // Creating the React context has not even begun; it waits for consent.
    assertFalse(manager.hasStartedCreatingInitialContext());
    assertNull(manager.getCurrentReactContext());
    assertFalse(MainPrivacyManager.getInstance().isUserAgreedPrivacy());
  }

  @Test
  public void signatureGateEndsTheAppForAnotherCertificate() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    // getInternalMutablePackageInfo edits the package manager's own record, so the activity's
    // signature check reads the new signature.
    PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    // A freshly generated self-signed certificate differs from the app's, which is the case the
    // gate is expected to reject.
    info.signatures = new Signature[] {
        new Signature(new HeldCertificate.Builder().build().certificate().getEncoded())};
    SecurityManager previous = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission perm) { }

      @Override
      public void checkExit(int status) {
        // Throwing instead of exiting keeps the JVM alive and carries the exit status back to the
        // test.
        throw new ExitException(status);
      }
    });
    try {
      Robolectric.buildActivity(MainPrivacyActivity.class).setup();
      // Getting here means no exit was attempted.
      fail("the gate let the app go on");
    } catch (ExitException e) {
      assertEquals(0, e.status);
    } finally {
      // Restoring the previous manager in finally stops later tests from having their exits turned
      // into exceptions.
      System.setSecurityManager(previous);
    }
  }

  /**
   * Extends SecurityException, which is unchecked, so checkExit can throw it from the security
   * manager hook.
   */
  private static class ExitException extends SecurityException {
    final int status;

    ExitException(int status) {
      this.status = status;
    }
  }
}
