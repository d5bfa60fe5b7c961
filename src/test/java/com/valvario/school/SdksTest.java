package com.valvario.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.sf.core.SensorsFocusAPI;
import com.sensorsdata.sf.ui.listener.PopupListener;
import com.sensorsdata.sf.ui.view.SensorsFocusActionModel;
import com.swmansion.rnscreens.ScreenFragment;
import com.swmansion.rnscreens.ScreenStackFragment;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.service.XGPushService;
import com.tencent.bugly.crashreport.CrashReport;
import com.valvario.school.update.UpdateTracker;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SDKs that start after consent (MainPrivacyManager.initSDKs): crash reports (real Bugly),
 * analytics (real Sensors SDK), popups (Sensors Focus stand-in) and push (TPNS stand-in).
 * The SDKs keep static state and start once per Robolectric sandbox: this class takes a sandbox of
 * its own (the instrumented-package entry only makes its configuration differ from the other
 * classes'), and its first test (by name) is the one that sees the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valvario.school.sdkstest")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdksTest {

  /**
   * The analytics SDK's provider. Each row's data holds the event JSON, then a tab and a trailing
   * field.
   */
  private static final Uri EVENTS =
      Uri.parse("content://com.valvario.school.SensorsDataContentProvider/events");

  /**
   * Each test starts with a new data directory, so without the analytics database file. The SDK's
   * provider closes its database whenever it finds that file missing: if its worker's first write
   * and this test's first query both find it missing, one closes the database under the other's
   * cursor or insert. The file is made before the test starts the SDK's work, as a device keeps it
   * from an earlier run; an empty file is an empty database to SQLite.
   */
  @Before
  public void createEventDatabaseFile() throws Exception {
    File db = MainApplication.getInstance().getDatabasePath("sensorsdata");
    // A new data directory has no databases directory, and createNewFile fails without its parent.
    db.getParentFile().mkdirs();
    db.createNewFile();
  }

  @Test
  public void aStartAfterConsentSetsUpCrashReportsAnalyticsAndPush() throws Exception {
    MainApplication app = MainApplication.getInstance();
    TestApp.agree();
    // These values come from the app's build and its bundled assets, which hold bundle 2.2.4 code
    // 1.
    assertEquals("official", CrashReport.getAppChannel());
    assertEquals("0.64.2", CrashReport.getUserData(app, "rnVersion"));
    assertEquals("2.2.4", CrashReport.getUserData(app, "bundleVersion"));
    assertEquals("1", CrashReport.getUserData(app, "bundleCode"));
    // Where Bugly keeps the strategy's upload-process flag (Robolectric's pid 0 has no cmdline,
    // which the code takes for the main process)
    assertTrue(com.tencent.bugly.proguard.aa.b().f);

    SensorsDataAPI sa = SensorsDataAPI.sharedInstance();
    assertEquals("https://analytics.example/sa?project=school_prd", sa.getServerUrl());
    // $AppInstall is tracked once per install and carries the download channel.
    assertEquals("xiaomi", props(awaitEvent("$AppInstall")).getString("DownloadChannel"));
    // JS gets the push token from the PYSchool module's promise. It is 40 lowercase hex
    // characters.
    String token = ((JavaOnlyMap) TestApp.settle(TestApp.call("PYSchool", "getPushToken",
        new JavaOnlyMap())).getValue()).getString("token");
    assertTrue(token, token.matches("[0-9a-f]{40}"));
    // The token also reaches the analytics profile.
    JSONObject profile = props(awaitEvent("profile_set"));
    assertEquals(token, profile.getString("android_push_id"));
    assertEquals("是", profile.getString("push_right"));
    // the SDK's worker has now also run the super properties' registration, queued before
    JSONObject sup = sa.getSuperProperties();
    assertEquals("xiaomi", sup.getString("app_channel_label"));
    // app_pack_version is stored as an Integer. Comparing it with a String would fail.
    assertEquals(224, sup.get("app_pack_version"));
    assertEquals("Android", sup.getString("platform_type"));
    assertTrue(sa.isActivityAutoTrackAppViewScreenIgnored(MainActivity.class));
    sa.trackFragmentAppViewScreen(); // the app does not track fragments; turned on to see the list
    assertTrue(sa.isFragmentAutoTrackAppViewScreen(Fragment.class));
    // React Native Screens' own fragments are excluded from fragment tracking.
    assertFalse(sa.isFragmentAutoTrackAppViewScreen(ScreenFragment.class));
    assertFalse(sa.isFragmentAutoTrackAppViewScreen(ScreenStackFragment.class));
  }

  @Test
  public void crashReportUserIsTheLoginUserName() throws Exception {
    TestApp.agree();
    TestApp.callVoid("PYSchool", "onLogin", JavaOnlyMap.of("userId", "u1", "userName", "Ann"));
    // Bugly's user id is the login's userName.
    assertEquals("Ann", CrashReport.getUserId());
    // An empty userName leaves the earlier user id in place.
    TestApp.callVoid("PYSchool", "onLogin", JavaOnlyMap.of("userId", "u2", "userName", ""));
    assertEquals("Ann", CrashReport.getUserId());
  }

  @Test
  public void analyticsLoginFlagAndPatchEvents() throws Exception {
    TestApp.agree();
    TestApp.callVoid("PYSchool", "onLogin", JavaOnlyMap.of("userId", "u1", "openId", "open-1"));
    // The analytics login id is the openId, not the userId.
    assertEquals("open-1", SensorsDataAPI.sharedInstance().getLoginId());
    new UpdateTracker("2.2.4", "2.2.5").downloadFailed();
    JSONObject patch = props(awaitEvent("rn_patch"));
    assertEquals("下载补丁异常", patch.getString("rn_type"));
    assertEquals("2.2.4", patch.getString("from_bundle_version"));
    assertEquals("2.2.5", patch.getString("to_bundle_version"));
    assertEquals("是", patch.getString("is_login"));
    assertEquals("xiaomi", patch.getString("app_channel_label"));

    TestApp.callVoid("PYSchool", "onLogout", new JavaOnlyMap());
    // An empty openId does not replace the login id. The SDK still reports the earlier one.
    TestApp.callVoid("PYSchool", "onLogin", JavaOnlyMap.of("userId", "u2", "openId", ""));
    assertEquals("open-1", SensorsDataAPI.sharedInstance().getLoginId());
    TestApp.callVoid("PYSchool", "onLogout", new JavaOnlyMap());
    // The earlier rn_patch event is still stored, so the marker picks out the 2.2.6 one.
    new UpdateTracker("2.2.5", "2.2.6").patchFailed();
    assertEquals("否", props(awaitEvent("rn_patch", "2.2.6")).getString("is_login"));
  }

  @Test
  public void popupEventsReachJs() throws Exception {
    ReactContext context = TestApp.agree();
    // This is the listener the app put into Focus's config at start.
    PopupListener listener = SensorsFocusAPI.shareInstance().getConfigOptions().getPopupListener();
    listener.onPopupLoadSuccess("p1");
    listener.onPopupLoadFailed("p2", 404, "no plan");
    // OPEN_LINK is an enum constant, so its value and extra stay set for the rest of the sandbox.
    SensorsFocusActionModel.OPEN_LINK.setValue("https://www.school.example/a");
    SensorsFocusActionModel.OPEN_LINK.setExtra(new JSONObject().put("k", 1));
    listener.onPopupClick("p3", SensorsFocusActionModel.OPEN_LINK);
    for (SensorsFocusActionModel model : new SensorsFocusActionModel[] {
        SensorsFocusActionModel.CLOSE, SensorsFocusActionModel.COPY, SensorsFocusActionModel.CUSTOMIZE}) {
      model.setValue("v");
      listener.onPopupClick("p4", model);
    }
    listener.onPopupClose("p5");
    List<ReactContext.JSCall> calls = context.getJSCalls();
    // Seven callbacks give seven JS calls, all under one event name.
    assertEquals(7, calls.size());
    for (ReactContext.JSCall call : calls) {
      assertEquals("on_sensors_focus_popup", call.args.get(0));
    }
    assertPopup(calls.get(0), "success", "p1", "", "", "", "", "");
    assertPopup(calls.get(1), "failed", "p2", "404", "no plan", "", "", "");
    // The action's extra reaches JS as its JSON text.
    assertPopup(calls.get(2), "click", "p3", "", "", "open", "https://www.school.example/a", "{\"k\":1}");
    assertPopup(calls.get(3), "click", "p4", "", "", "close", "v", "");
    assertPopup(calls.get(4), "click", "p4", "", "", "copy", "v", "");
    assertPopup(calls.get(5), "click", "p4", "", "", "customize", "v", "");
    assertPopup(calls.get(6), "close", "p5", "", "", "", "", "");
  }

  @Test
  public void pushShownAndClicked() throws Exception {
    ReactContext context = TestApp.agree();
    MainApplication app = MainApplication.getInstance();
    String custom = "{\"type\":\"notice\",\"url\":\"https://www.school.example/n/1\"}";
    // send delivers the result as the push receiver would get it.
    XGPushService.send(app, new XGPushShowedResult(7, "Title", "Body", custom));
    TestApp.idle();
    JSONObject arrive = props(awaitEvent("push_arrive"));
    assertEquals("notice", arrive.getString("push_type"));
    // The numeric message id is reported as a string.
    assertEquals("7", arrive.getString("push_id"));
    assertEquals("Title", arrive.getString("push_title"));
    assertEquals("Body", arrive.getString("push_content"));
    assertEquals("https://www.school.example/n/1", arrive.getString("push_url"));

    XGPushService.send(app, new XGPushClickedResult(8, "T2", "B2", custom));
    TestApp.idle();
    JavaOnlyMap expected = JavaOnlyMap.of("msgId", "8", "title", "T2", "content", "B2", "customContent", custom);
    // A click is both kept for getPushClick and emitted to JS at once.
    assertEquals(expected, TestApp.settle(TestApp.call("PYSchool", "getPushClick", new JavaOnlyMap())).getValue());
    ReactContext.JSCall emitted = context.getJSCalls().get(context.getJSCalls().size() - 1);
    assertEquals("on_push_click", emitted.args.get(0));
    assertEquals(expected, emitted.args.get(1));
    JSONObject open = props(awaitEvent("push_open"));
    assertEquals("8", open.getString("push_id"));
    assertEquals("T2", open.getString("push_title"));
    // sureHandlePush drops the kept click, so a later getPushClick resolves to null.
    TestApp.callVoid("PYSchool", "sureHandlePush", new JavaOnlyMap());
    assertNull(TestApp.settle(TestApp.call("PYSchool", "getPushClick", new JavaOnlyMap())).getValue());
  }

  /**
   * Values follow the order of keys. An absent field is expected as the empty string.
   */
  private static void assertPopup(ReactContext.JSCall call, String... values) {
    Map<String, Object> map = ((JavaOnlyMap) call.args.get(1)).toHashMap();
    String[] keys = {"type", "planId", "errorCode", "errorMessage", "actionBehavior", "actionValue",
        "actionExtraJson"};
    for (int i = 0; i < keys.length; i++) {
      assertEquals(keys[i], values[i], map.get(keys[i]));
    }
  }

  private static JSONObject props(JSONObject event) throws Exception {
    return event.getJSONObject("properties");
  }

  /** The newest stored event of that name (or profile type) whose text has the marker. */
  private static JSONObject awaitEvent(String name, String... marker) throws Exception {
    // The SDK stores events on its own worker. This waits up to 200 rounds of 50 ms, about 10 s.
    for (int i = 0; i < 200; i++) {
      JSONObject found = null;
      try (Cursor c = MainApplication.getInstance().getContentResolver().query(EVENTS, null, null, null, null)) {
        while (c != null && c.moveToNext()) {
          String data = c.getString(c.getColumnIndexOrThrow("data"));
          JSONObject event = new JSONObject(data.substring(0, data.lastIndexOf('\t')));
          // Profile records have "type" but no "event". optString falls back to the type.
          if (name.equals(event.optString("event", event.getString("type")))
              && (marker.length == 0 || data.contains(marker[0]))) {
            // The scan goes on, so the last, newest match wins.
            found = event;
          }
        }
      }
      if (found != null) {
        return found;
      }
      TestApp.idle();
      Thread.sleep(50);
    }
    throw new AssertionError("no event " + name);
  }
}
