/*
 * Calls each PYSchool method as the JS side would, through TestApp.call and callVoid, mostly after
 * consent and with MainActivity set up. Results are checked in the promise, in device events
 * recorded on the current ReactContext, in Robolectric shadows and in stored fields. freshProcess
 * clears the module's static fields before each test, because they outlive a test in one JVM.
 * stopServer shuts down the HTTPS mock server when a test created one. The helpers work as
 * follows: value settles a promise and requires it to resolve; await polls, idling between tries,
 * until asynchronous work shows up; event finds the first emitted device event with a name.
 */
package com.valvario.school.module;

import static com.valvario.school.TestApp.call;
import static com.valvario.school.TestApp.callVoid;
import static com.valvario.school.TestApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.service.XGPushService;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.valvario.school.MainActivity;
import com.valvario.school.MainApplication;
import com.valvario.school.MainHelper;
import com.valvario.school.MainPrivacyManager;
import com.valvario.school.TestApp;
import com.valvario.school.sensors.SensorsManager;
import com.valvario.school.sp.SPManager;
import com.valvario.school.tpns.TPNSUtils;
import com.valvario.school.shadows.ShadowRenderedWebView;
import com.valvario.school.vcs.VcsManager;
import com.valvario.school.wxapi.WXEntryActivity;
import com.valvario.school.wxapi.WXExtInfoManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The module "PYSchool" called from the JS side, after consent, with MainActivity resumed. */
@RunWith(RobolectricTestRunner.class)
public class PYSchoolModuleTest {

  /**
   * A version response without upgrades, used both as the mock body and as the value expected back
   * unchanged.
   */
  private static final String VERSION = "{\"application\":{\"upgrade\":0},\"hotfix\":{\"upgrade\":0}}";
  private static final String PY = "PYSchool";

  private MainApplication app;
  private MockWebServer server;

  @Before
  public void freshProcess() {
    app = MainApplication.getInstance();
    // A new process: the module's static state empty, the SDKs not yet started (MainPrivacyManager).
    MainHelper.setAuthFlag(null);
    VcsManager.sCheckVersionData = null;
    TPNSUtils.sLastPushClickedWrapper = null;
    ReflectionHelpers.setStaticField(WXExtInfoManager.class, "sLastExtInfo", "");
    ReflectionHelpers.setStaticField(MainPrivacyManager.class, "sInstance", null);
  }

  @After
  public void stopServer() throws Exception {
    // Only tests that created a server have one to shut down.
    if (server != null) {
      server.shutdown();
    }
  }

  private Activity start() throws Exception {
    TestApp.agree();
    // setup takes the activity to resumed, which the activity-bound methods need; the activity is
    // returned for shadow checks.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static ReactContext js() {
    // Read on each call, so it always reflects the manager's current context rather than one
    // cached from an earlier step.
    return TestApp.manager().getCurrentReactContext();
  }

  private static Object event(String name) {
    for (ReactContext.JSCall c : js().getJSCalls()) {
      // Only device events count, matched on the event name in the first argument.
      if (c.module.equals("RCTDeviceEventEmitter") && c.args.get(0).equals(name)) {
        // The first match wins, so with repeated emissions the earliest payload is returned.
        return c.args.get(1);
      }
    }
    return null;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 200 sleeps of 50 ms, about 10 seconds, each followed by idle so posted work can run;
    // the assert after the loop reports a timeout.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      TestApp.idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  private static Object value(PromiseImpl promise) throws InterruptedException {
    settle(promise);
    // A rejected promise fails here with its own message, so value only ever returns a resolved
    // result.
    assertTrue(promise.getMessage(), promise.isResolved());
    return promise.getValue();
  }

  @Test
  public void toastShowsTheMessageLongOrShort() throws Exception {
    start();
    // toast resolves an empty string, and androidLong true selects LENGTH_LONG.
    assertEquals("", value(call(PY, "toast", JavaOnlyMap.of("message", "saved", "androidLong", true))));
    assertEquals("saved", ShadowToast.getTextOfLatestToast());
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    value(call(PY, "toast", JavaOnlyMap.of("message", "hi", "androidLong", false)));
    assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

    // From a thread without a looper, the toast is made and shown on the main thread.
    PromiseImpl fromThread = new PromiseImpl();
    // callNativeMethod runs on this bare thread; join waits for the call only, and value then
    // settles the promise and runs the posted toast.
    Thread thread = new Thread(() -> js().callNativeMethod(PY, "toast",
        JavaOnlyMap.of("message", "from a thread", "androidLong", false), fromThread));
    thread.start();
    thread.join();
    assertEquals("", value(fromThread));
    assertEquals("from a thread", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void getAppInfoReportsAppAndBundleVersions() throws Exception {
    start();
    // The map must match exactly, including atTest false and the three bundle entries.
    assertEquals(JavaOnlyMap.of("atTest", false, "appVersion", "2.2.4", "bundleVersion", "2.2.4",
            "bundleCode", "1", "basicBundleVersion", "2.2.4"),
        value(call(PY, "getAppInfo", new JavaOnlyMap())));
  }

  @Test
  public void checkVersionResolvesRawResponseKeptForGetCheckVersionData() throws Exception {
    start();
    server = TestApp.httpsServer();
    // Before any check, the stored data reads as an empty string, not as a missing value.
    assertEquals(JavaOnlyMap.of("versionData", ""), value(call(PY, "getCheckVersionData", new JavaOnlyMap())));
    server.enqueue(new MockResponse().setBody(VERSION));
    // checkVersion resolves the raw response body untouched, after requesting the /check-version
    // path.
    assertEquals(VERSION, value(call(PY, "checkVersion", new JavaOnlyMap())));
    assertEquals("/check-version", server.takeRequest().getPath());
    await(() -> event("on_check_version") != null);
    assertEquals(JavaOnlyMap.of(VERSION, VERSION), event("on_check_version"));
    // The same body is kept and returned by getCheckVersionData.
    assertEquals(JavaOnlyMap.of("versionData", VERSION), value(call(PY, "getCheckVersionData", new JavaOnlyMap())));
  }

  @Test
  public void checkVersionRejectsWhenTheRequestFails() throws Exception {
    start();
    server = TestApp.httpsServer();
    // A dropped connection rejects the promise and leaves the stored data at its null reset value.
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
    PromiseImpl promise = settle(call(PY, "checkVersion", new JavaOnlyMap()));
    assertTrue(promise.isRejected());
    assertNull(VcsManager.sCheckVersionData);
  }

  @Test
  public void withoutActivityTheActivityMethodsReject() throws Exception {
    TestApp.agree();
    // One props map holds every key the five methods read, so each rejects because no activity
    // exists, not because an argument is missing.
    JavaOnlyMap props = JavaOnlyMap.of("message", "m", "androidLong", false, "uri", "https://www.school.example/a.pdf",
        "secure", true);
    for (String method : new String[] {"toast", "getAppInfo", "downloadPreviewFile", "setupSecureFlag", "checkVersion"}) {
      PromiseImpl promise = call(PY, method, props);
      assertTrue(method, promise.isRejected());
      // All five rejections share the ERROR_NULL_ACTIVITY message.
      assertEquals(PYSchoolModule.ERROR_NULL_ACTIVITY, promise.getMessage());
    }
  }

  @Test
  public void downloadPreviewFileOpensTheUriAndEmptyUriOpensNothing() throws Exception {
    Activity activity = start();
    assertEquals("", value(call(PY, "downloadPreviewFile", JavaOnlyMap.of("uri", "https://www.school.example/a.pdf"))));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    // A non-empty uri starts a VIEW intent carrying that uri.
    assertEquals("https://www.school.example/a.pdf", intent.getDataString());

    // An empty uri also resolves an empty string but starts no activity.
    assertEquals("", value(call(PY, "downloadPreviewFile", JavaOnlyMap.of("uri", ""))));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void captureWholeWebViewSavesTheWholePageAsJpeg() throws Exception {
    Activity activity = start();
    FrameLayout holder = new FrameLayout(activity);
    // The method finds its target by this id, which JS sends as a double, hence 41.0 below.
    holder.setId(41);
    WebView webView = new WebView(activity);
    holder.addView(webView);
    webView.loadUrl("https://www.school.example/report");
    ((ShadowRenderedWebView) Shadow.extract(webView)).setContentSize(300, 2000);
    activity.addContentView(holder, new ViewGroup.LayoutParams(300, 400));
    // Lets layout run so the view tree holds the WebView before capture.
    TestApp.idle();

    // quality is given as a fraction; the promise resolves the saved file's path.
    String path = (String) value(call(PY, "captureWholeWebView", 41.0, JavaOnlyMap.of("quality", 0.8)));
    File file = new File(path);
    // The file sits in pywm/photo under external files and has a .jpg name.
    assertEquals(new File(activity.getExternalFilesDir(null), "pywm/photo"), file.getParentFile());
    assertTrue(path.endsWith(".jpg"));
    // The JPEG as any image reader sees it.
    ImageReader reader = ImageIO.getImageReaders(ImageIO.createImageInputStream(file)).next();
    assertEquals("JPEG", reader.getFormatName());
    BufferedImage image = ImageIO.read(file);
    assertEquals(300, image.getWidth());
    assertEquals(2000, image.getHeight());
  }

  @Test
  public void captureWholeWebViewRejectsWithoutSuchWebView() throws Exception {
    Activity activity = start();
    FrameLayout empty = new FrameLayout(activity);
    empty.setId(42);
    activity.addContentView(empty, new ViewGroup.LayoutParams(300, 400));
    TestApp.idle();
    // A view with the id but no WebView inside rejects.
    assertTrue(settle(call(PY, "captureWholeWebView", 42.0, JavaOnlyMap.of("quality", 1.0))).isRejected());
    // An id with no view at all also rejects.
    assertTrue(settle(call(PY, "captureWholeWebView", 4711.0, JavaOnlyMap.of("quality", 1.0))).isRejected());
  }

  @Test
  public void pushTokenAndLastClickedPush() throws Exception {
    start();
    String token = XGPushConfig.getToken(app);
    // The push SDK's token has 40 characters here, and getPushToken returns that same value
    // wrapped in a map.
    assertEquals(40, token.length());
    assertEquals(JavaOnlyMap.of("token", token), value(call(PY, "getPushToken", new JavaOnlyMap())));
    // No click has arrived yet, so the result is null.
    assertNull(value(call(PY, "getPushClick", new JavaOnlyMap())));

    // A click with msgId 7 sent through the push service; the map gives the id back as the string
    // "7".
    XGPushService.send(app, new XGPushClickedResult(7, "Exam", "Results are out", "{\"type\":\"exam\"}"));
    TestApp.idle();
    JavaOnlyMap click = JavaOnlyMap.of("msgId", "7", "title", "Exam", "content", "Results are out",
        "customContent", "{\"type\":\"exam\"}");
    assertEquals(click, value(call(PY, "getPushClick", new JavaOnlyMap())));
    // The same map is both kept for getPushClick and emitted as on_push_click.
    assertEquals(click, event("on_push_click"));
    callVoid(PY, "sureHandlePush", new JavaOnlyMap());
    // sureHandlePush clears the kept click, so the next read returns null again.
    assertNull(value(call(PY, "getPushClick", new JavaOnlyMap())));
  }

  @Test
  public void eventsBeforeTheReactContextAreDropped() throws Exception {
    // Sent before consent and before any React context exists, so no event can reach JS.
    XGPushService.send(app, new XGPushClickedResult(8, "Early", "c", null));
    TestApp.idle();
    start();
    assertNull(event("on_push_click"));
    // The click itself is kept and read once the app is running.
    assertEquals("8", ((JavaOnlyMap) value(call(PY, "getPushClick", new JavaOnlyMap()))).getString("msgId"));
  }

  @Test
  public void onLoginStoresTheUserAndChecksTheVersionAndOnLogoutClears() throws Exception {
    start();
    server = TestApp.httpsServer();
    server.enqueue(new MockResponse().setBody(VERSION));
    // onLogin stores userId, logs openId into analytics asynchronously (hence await) and sets the
    // crash reporter user from userName.
    callVoid(PY, "onLogin", JavaOnlyMap.of("userId", "u1", "openId", "open-1", "userName", "Ann"));
    assertEquals("u1", SPManager.get().getUserId());
    await(() -> "open-1".equals(SensorsDataAPI.sharedInstance().getLoginId()));
    assertEquals("Ann", CrashReport.getUserId());
    // sLoginFlag holds the string "1" after login and "0" after logout.
    assertEquals("1", ReflectionHelpers.getStaticField(SensorsManager.class, "sLoginFlag"));
    RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
    // Login also starts a version check whose request body carries the user id.
    assertTrue(request.getBody().readUtf8().contains("\"userId\":\"u1\""));
    await(() -> VERSION.equals(VcsManager.sCheckVersionData));

    // A second body that differs by an extra field, so the stored data can be seen to be replaced.
    String second = VERSION.replace("}}", "},\"n\":2}");
    server.enqueue(new MockResponse().setBody(second));
    callVoid(PY, "onLogin", JavaOnlyMap.of("userId", "u2", "openId", "open-2", "userName", ""));
    // An empty userName leaves the crash reporter's user as it was.
    assertEquals("Ann", CrashReport.getUserId());
    await(() -> second.equals(VcsManager.sCheckVersionData));
    callVoid(PY, "onLogout", new JavaOnlyMap());
    assertEquals("", SPManager.get().getUserId());
    assertEquals("0", ReflectionHelpers.getStaticField(SensorsManager.class, "sLoginFlag"));
  }

  @Test
  public void authFlagIsEmptyUntilSet() throws Exception {
    start();
    // freshProcess set the flag to null, yet getAuthFlag reports an empty string.
    assertEquals(JavaOnlyMap.of("value", ""), value(call(PY, "getAuthFlag", new JavaOnlyMap())));
    callVoid(PY, "setAuthFlag", JavaOnlyMap.of("value", "teacher"));
    assertEquals(JavaOnlyMap.of("value", "teacher"), value(call(PY, "getAuthFlag", new JavaOnlyMap())));
  }

  @Test
  public void getWxPullUpGivesTheExtInfoWeChatOpenedTheAppWith() throws Exception {
    start();
    // Before WeChat has opened the app, there is no ext info, so the result is null.
    assertNull(value(call(PY, "getWxPullUp", new JavaOnlyMap())));
    // WeChat opens the app's WXEntryActivity through the SDK's own channel.
    ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
    req.message = new WXMediaMessage();
    req.message.messageExt = "lesson=12";
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    args.bundle = new Bundle();
    req.toBundle(args.bundle);
    args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
    MMessageActV2.send(app, args);
    Intent intent = shadowOf(app).getNextStartedActivity();
    Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    // 300 ms of looper time lets the delayed on_wx_pull_up event fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

    assertEquals(JavaOnlyMap.of("extInfo", "lesson=12"), value(call(PY, "getWxPullUp", new JavaOnlyMap())));
    assertEquals(JavaOnlyMap.of("extInfo", "lesson=12"), event("on_wx_pull_up"));
  }

  @Test
  public void setupSecureFlagSetsAndClearsFlagSecure() throws Exception {
    Activity activity = start();
    assertEquals("", value(call(PY, "setupSecureFlag", JavaOnlyMap.of("secure", true))));
    // secure true adds FLAG_SECURE to the activity's window, and secure false removes it; both
    // calls resolve an empty string.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertEquals("", value(call(PY, "setupSecureFlag", JavaOnlyMap.of("secure", false))));
    assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }
}
