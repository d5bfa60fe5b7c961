package com.valvario.school;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a device would (README, "Start the app"): Robolectric
 * creates MainApplication and runs its onCreate, then the launcher MainPrivacyActivity is started
 * with the package signed by a certificate made for this run (the genuine key is not here), and
 * its signature gate ends the process with status 0.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  /**
   * A system property serves as the flag because the shutdown hook reads it after System.exit.
   */
  private static final String LAUNCHING = "appstart.launching";

  public static void main(String[] args) {
    // The hook runs on every exit, and the flag tells whether the exit came during the activity
    // launch.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      if (Boolean.getBoolean(LAUNCHING)) {
        System.out.println("AppStart: the app ended itself in MainPrivacyActivity.onCreate "
            + "(signature gate: System.exit(0))");
      }
    }));
    // The test runs in this JVM; if the gate calls System.exit(0), this call never returns.
    Result result = JUnitCore.runClasses(AppStart.class);
    // The flag is cleared so the hook stays silent on the exit(1) below.
    System.setProperty(LAUNCHING, "false");
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.out.println("AppStart: MainPrivacyActivity returned; the signature gate did not end the app");
    // Status 1 marks that the expected exit did not happen.
    System.exit(1);
  }

  @Test
  public void start() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    System.out.println("AppStart: " + app.getClass().getName() + ".onCreate done, React host "
        + app.getReactNativeHost().getReactInstanceManager().getClass().getSimpleName()
        + " built, privacy agreed: " + MainPrivacyManager.getInstance().isUserAgreedPrivacy());
    // Robolectric's mutable package info lets the test set signatures before the activity reads
    // them.
    PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    // A new self-signed certificate is made on each run, and its encoded form becomes the package
    // signature.
    info.signatures = new Signature[] {
        new Signature(new HeldCertificate.Builder().commonName("run").build().certificate().getEncoded())};
    System.out.println("AppStart: launching MainPrivacyActivity");
    // The flag is set just before launch, so an exit from here on is reported as the gate's.
    System.setProperty(LAUNCHING, "true");
    // setup runs create, start and resume, and the gate ends the process during create.
    Robolectric.buildActivity(MainPrivacyActivity.class).setup();
  }
}
