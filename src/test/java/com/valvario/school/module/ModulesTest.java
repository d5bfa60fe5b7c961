/*
 * Exercises the Alipay, WeChat and biometric native modules through the same routes their callers
 * take. TestApp.call and settle invoke methods as JS would and wait for the promise. fromWeChat
 * sends an intent through the WeChat SDK channel under WeChat's package name, and the resulting
 * intent starts WXEntryActivity. ShadowBiometricPrompt plays the user's answer to the prompt. Most
 * tests call TestApp.agree and set up MainActivity first, since several module methods act on the
 * current activity. setUp empties the static activity stack in ActivityManager, which every test
 * shares.
 */
package com.valvario.school.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.biometric.BiometricPrompt;

import com.alipay.sdk.app.EnvUtils;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valvario.school.MainActivity;
import com.valvario.school.R;
import com.valvario.school.TestApp;
import com.valvario.school.manager.ActivityManager;
import com.valvario.school.module.wechat.WeChatHelper;
import com.valvario.school.module.wechat.WeChatModule;
import com.valvario.school.wxapi.WXEntryActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/** Alipay, WeChat and biometric modules as JS, WeChat and the user reach them. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Activities of earlier tests' applications are never destroyed.
    while (ActivityManager.getTopActivity() != null) {
      // Each pass removes the current top, so the loop ends only on an empty stack; tests that
      // destroy their own activity can then rely on there being none.
      ActivityManager.removeActivity(ActivityManager.getTopActivity());
    }
  }

  @Test
  public void alipaySetsEnvPaysAndLooksForTheApp() throws Exception {
    TestApp.agree();
    Robolectric.buildActivity(MainActivity.class).setup();
    // setEnv turns "sandbox" into SANDBOX and "production" into ONLINE in the SDK's global
    // environment.
    TestApp.callVoid("Alipay", "setEnv", "sandbox");
    assertEquals(EnvUtils.EnvEnum.SANDBOX, EnvUtils.getEnv());
    TestApp.callVoid("Alipay", "setEnv", "production");
    assertEquals(EnvUtils.EnvEnum.ONLINE, EnvUtils.getEnv());

    // With non-empty order info and a running activity, pay resolves true.
    PromiseImpl paid = TestApp.settle(TestApp.call("Alipay", "pay", JavaOnlyMap.of("orderInfo", "app_id=1&sign=x")));
    assertEquals(true, paid.getValue());

    // Nothing on the device handles the alipays scheme yet, so the check resolves false.
    assertEquals(false, TestApp.settle(TestApp.call("Alipay", "isAlipayAppInstalled", JavaOnlyMap.of())).getValue());
    ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "com.alipay.mobile.Launcher");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("alipays");
    // Adding an activity with a VIEW filter for the alipays scheme flips the same check to true.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(alipay);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(alipay, filter);
    assertEquals(true, TestApp.settle(TestApp.call("Alipay", "isAlipayAppInstalled", JavaOnlyMap.of())).getValue());
  }

  @Test
  public void alipayResolvesFalseWithoutOrderInfoOrActivity() throws Exception {
    TestApp.agree();
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    // Both missing and empty orderInfo resolve false rather than rejecting.
    for (JavaOnlyMap params : new JavaOnlyMap[] {JavaOnlyMap.of(), JavaOnlyMap.of("orderInfo", "")}) {
      assertEquals(false, TestApp.settle(TestApp.call("Alipay", "pay", params)).getValue());
    }
    // Once MainActivity is destroyed, pay still resolves false, while isAlipayAppInstalled rejects
    // instead.
    main.pause().stop().destroy();
    assertEquals(false, TestApp.settle(TestApp.call("Alipay", "pay", JavaOnlyMap.of("orderInfo", "x"))).getValue());
    assertTrue(TestApp.settle(TestApp.call("Alipay", "isAlipayAppInstalled", JavaOnlyMap.of())).isRejected());
  }

  /** Sends the request or response through the WeChat SDK's channel, from WeChat's package. */
  private Intent fromWeChat(Bundle bundle) {
    bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    args.content = "weixin://sendreq?appid=YOUR_WX_APP_ID";
    args.bundle = bundle;
    // The wrapper reports WeChat's package as the sender, while started activities are still
    // recorded on the application's shadow.
    Context weChat = new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        return "com.tencent.mm";
      }
    };
    // send must succeed; the intent it started is then taken from the application shadow for
    // building the entry activity.
    assertTrue(MMessageActV2.send(weChat, args));
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void weChatEntryKeepsExtInfoStartsMainActivityAndFinishes() throws Exception {
    ReactContext context = TestApp.agree();
    // With frames paused, only the looper clock releases the delayed event, so idleFor controls
    // exactly when it fires.
    ShadowChoreographer.setPaused(true);
    assertEquals("WeChat", context.getNativeModule(WeChatModule.class).getName());
    ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
    req.message = new WXMediaMessage();
    req.message.messageExt = "{\"page\":\"lesson\"}";
    Bundle bundle = new Bundle();
    req.toBundle(bundle);
    WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(bundle)).setup().get();
    // The entry activity finishes at once after handling the request.
    assertTrue(entry.isFinishing());
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    // At 299 ms no on_wx_pull_up call exists yet; one more millisecond reaches 300 ms, and the
    // event becomes the latest JS call.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
    assertTrue(context.getJSCalls().stream().noneMatch(c -> c.args.contains("on_wx_pull_up")));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    ReactContext.JSCall call = context.getJSCalls().get(context.getJSCalls().size() - 1);
    assertEquals("on_wx_pull_up", call.args.get(0));
    assertEquals("{\"page\":\"lesson\"}", ((JavaOnlyMap) call.args.get(1)).getString("extInfo"));
    // The same extInfo stays readable later through PYSchool.getWxPullUp.
    PromiseImpl pullUp = TestApp.call("PYSchool", "getWxPullUp", JavaOnlyMap.of());
    assertEquals("{\"page\":\"lesson\"}", ((JavaOnlyMap) pullUp.getValue()).getString("extInfo"));

    // With MainActivity now running, a second entry finishes without starting another
    // MainActivity.
    Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(app).clearNextStartedActivities();
    entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(bundle)).setup().get();
    assertTrue(entry.isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());

    // A payment response with errCode -2 also just finishes the entry activity.
    PayResp resp = new PayResp();
    resp.errCode = -2;
    bundle = new Bundle();
    resp.toBundle(bundle);
    entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(bundle)).setup().get();
    assertTrue(entry.isFinishing());
  }

  /**
   * Installs a package under WeChat's name whose metadata holds the given open SDK version, the
   * value shouldUseProviderShareImage is checked against.
   */
  private void installWeChat(int openSdkVersion) {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.tencent.mm";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    info.applicationInfo.metaData = new Bundle();
    info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  @Test
  public void weChatHelperSharesExistingFilesThroughTheProvider() throws Exception {
    File dir = new File(WeChatHelper.getProviderShareDirPath(app));
    // The share directory exists after the path call, under external files as shareData.
    assertTrue(dir.isDirectory());
    assertEquals(new File(app.getExternalFilesDir(null), "shareData"), dir);
    File image = new File(dir, "poster.png");
    assertTrue(image.createNewFile());
    // The URI joins the FileProvider authority, the external_files root and the file's path below
    // the external files directory.
    assertEquals("content://" + app.getString(R.string.FileProvider) + "/external_files/shareData/poster.png",
        WeChatHelper.getProviderShareFileUri(app, image));
    // A file that does not exist yields null instead of a URI.
    assertNull(WeChatHelper.getProviderShareFileUri(app, new File(dir, "none.png")));

    IWXAPI api = WXAPIFactory.createWXAPI(app, "YOUR_WX_APP_ID", false);
    // The two versions differ by one and sit on either side of the cut-off: the higher one selects
    // provider sharing, the lower one does not.
    installWeChat(654314752);
    assertTrue(WeChatHelper.shouldUseProviderShareImage(api, app));
    installWeChat(654314751);
    assertFalse(WeChatHelper.shouldUseProviderShareImage(api, app));
  }

  private PromiseImpl authenticate() {
    PromiseImpl promise = TestApp.call("ReactNativeFingerprintScanner", "authenticate", "Sign in", "", "", "Cancel");
    // The promise stays pending until the shadow prompt reports an outcome, so each step below
    // settles it explicitly.
    assertFalse(promise.isSettled());
    return promise;
  }

  @Test
  public void biometricPromptResolvesOnSuccessAndRejectsWithTheErrorCode() throws Exception {
    TestApp.agree();
    Robolectric.buildActivity(MainActivity.class).setup();
    PromiseImpl promise = authenticate();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertEquals(true, TestApp.settle(promise).getValue());

    promise = authenticate();
    // The user taps the prompt's negative button: the system dismisses the dialog for that reason.
    Object receiver = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mBiometricServiceReceiver");
    // Calls the framework receiver's dismissal callback with the negative reason, which the module
    // turns into the code UserCancel.
    ReflectionHelpers.callInstanceMethod(receiver, "onDialogDismissed",
        ReflectionHelpers.ClassParameter.from(int.class, android.hardware.biometrics.BiometricPrompt.DISMISSED_REASON_NEGATIVE));
    assertEquals("UserCancel", TestApp.settle(promise).getCode());

    promise = authenticate();
    // A lockout error maps to the code DeviceLocked.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts");
    assertEquals("DeviceLocked", TestApp.settle(promise).getCode());
  }
}
